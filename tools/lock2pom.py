#!/usr/bin/env python3
"""Write the rows of deps.lock into aar-main/pom.xml (main) and aar-test/pom.xml (test), between
<!-- BEGIN deps.lock --> and <!-- END deps.lock -->. The lock is the whole closure, so no row brings others."""
import re, sys


def main(lock, main_pom, test_pom):
    rows = [l.split() for l in open(lock) if l.strip() and not l.startswith('#')]
    for scope, pom in (('main', main_pom), ('test', test_pom)):
        deps = ''
        for s, gav, kind in rows:
            if s != scope:
                continue
            g, a, v = gav.split(':')
            deps += (f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{kind}</type>\n'
                     f'      <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n')
        text = open(pom).read()
        text = re.sub(r'(<!-- BEGIN deps.lock -->\n).*?(\s*<!-- END deps.lock -->)', lambda m: m.group(1) + deps.rstrip('\n') + m.group(2),
                      text, flags=re.S)
        open(pom, 'w').write(text)


if __name__ == '__main__':
    main(*sys.argv[1:4])
