#!/usr/bin/env python3
"""Resolve the AAR/jar closure of deps.roots the way Gradle would (highest version wins) and write deps.lock.

deps.roots lines:  main g:a:v | test g:a:v | pin g:a:v | pingroup g:*:v   (# comments)
deps.lock rows:    scope  g:a:v  aar|jar
POMs are fetched with one `mvn dependency:resolve` of a throw-away pom per round."""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

M2 = os.path.expanduser('~/.m2/repository')
NS = '{http://maven.apache.org/POM/4.0.0}'
IGNORED = {'org.jetbrains.kotlin:kotlin-stdlib-common', 'org.jetbrains.kotlin:kotlin-test-common'}


def vkey(v):
    return [(int(p), '') if p.isdigit() else (-1, p) for p in re.split(r'[.\-]', v)]


def pom_path(g, a, v):
    return os.path.join(M2, g.replace('.', '/'), a, v, f'{a}-{v}.pom')


def fetch(gavs):
    gavs = [x for x in gavs if not os.path.exists(pom_path(*x))]
    if not gavs:
        return
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>'
                   f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
                   for g, a, v in gavs)
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, 'pom.xml'), 'w') as f:
            f.write(f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>t</groupId>'
                    f'<artifactId>t</artifactId><version>1</version><packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
        r = subprocess.run(['mvn', '-q', '-B', '-f', os.path.join(d, 'pom.xml'), 'dependency:resolve', '-Dsilent=true'],
                           capture_output=True, text=True)
        if r.returncode:
            missing = [x for x in gavs if not os.path.exists(pom_path(*x))]
            sys.stderr.write(r.stdout[-3000:])
            sys.exit(f'cannot fetch {missing}')


def text(e, tag):
    x = e.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None


_poms = {}


def load(g, a, v):
    """Effective-enough model: packaging, properties, managed versions and dependencies (with parents)."""
    key = (g, a, v)
    if key in _poms:
        return _poms[key]
    fetch([key])
    root = ET.parse(pom_path(g, a, v)).getroot()
    props, managed = {}, {}
    parent = root.find(NS + 'parent')
    if parent is not None:
        pg, pa, pv = text(parent, 'groupId'), text(parent, 'artifactId'), text(parent, 'version')
        pm = load(pg, pa, pv)
        props.update(pm['props']); managed.update(pm['managed'])
        props['project.parent.version'] = pv
    props['project.version'] = props['version'] = v
    props['project.groupId'] = g
    pr = root.find(NS + 'properties')
    if pr is not None:
        for p in pr:
            props[p.tag.replace(NS, '')] = (p.text or '').strip()

    def sub(s):
        for _ in range(5):
            s = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s or '')
        return s
    dm = root.find(NS + 'dependencyManagement/' + NS + 'dependencies')
    for d in (dm if dm is not None else []):
        if text(d, 'version') and text(d, 'scope') != 'import':
            managed[(sub(text(d, 'groupId')), sub(text(d, 'artifactId')))] = sub(text(d, 'version'))
    deps = []
    ds = root.find(NS + 'dependencies')
    for d in (ds if ds is not None else []):
        if text(d, 'scope') in ('test', 'provided', 'system') or text(d, 'optional') == 'true':
            continue
        dg, da = sub(text(d, 'groupId')), sub(text(d, 'artifactId'))
        dv = sub(text(d, 'version')) if text(d, 'version') else managed.get((dg, da))
        if dv:
            deps.append((dg, da, dv.strip('[]()').split(',')[0]))
    model = {'packaging': sub(text(root, 'packaging')) or 'jar', 'props': props, 'managed': managed, 'deps': deps}
    _poms[key] = model
    return model


def main(roots_file, lock_file):
    roots, pins = [], {}
    for line in open(roots_file):
        line = line.split('#')[0].split()
        if not line:
            continue
        kind, gav = line[0], line[1]
        g, a, v = gav.split(':')
        if kind == 'pin':
            pins[(g, a)] = v
        elif kind == 'pingroup':
            pins[(g, '*')] = v
        else:
            roots.append((kind, g, a, v))

    def pinned(g, a, v):
        return pins.get((g, a), pins.get((g, '*'), v))
    best = {}
    while True:
        # prefetch what the current versions need, one mvn run per round
        changed, seen, order, frontier = False, set(), [], [(s, g, a, pinned(g, a, v)) for s, g, a, v in roots]
        for _, g, a, v in frontier:
            if vkey(v) > vkey(best.get((g, a), '0')):
                best[(g, a)] = v
        while frontier:
            fetch([(g, a, best[(g, a)]) for _, g, a, _ in frontier])
            nxt = []
            for scope, g, a, _ in frontier:
                if (g, a) in seen:
                    continue
                seen.add((g, a)); order.append((scope, g, a))
                for dg, da, dv in load(g, a, best[(g, a)])['deps']:
                    if f'{dg}:{da}' in IGNORED:
                        continue
                    dv = pinned(dg, da, dv)
                    if vkey(dv) > vkey(best.get((dg, da), '0')):
                        best[(dg, da)] = dv
                        changed = changed or (dg, da) in seen
                    if (dg, da) not in seen:
                        nxt.append((scope, dg, da, dv))
            frontier = nxt
        if not changed:
            break
    scope_of = {}
    for scope, g, a in order:
        if scope_of.get((g, a)) != 'main':
            scope_of[(g, a)] = scope
    # a scope reached from main roots is main even if a test root was walked first
    def closure(start):
        out, todo = set(), list(start)
        while todo:
            g, a = todo.pop()
            if (g, a) in out:
                continue
            out.add((g, a))
            todo += [(dg, da) for dg, da, _ in load(g, a, best[(g, a)])['deps'] if f'{dg}:{da}' not in IGNORED]
        return out
    main_set = closure([(g, a) for s, g, a, _ in roots if s == 'main'])
    rows = []
    for g, a in sorted(scope_of):
        m = load(g, a, best[(g, a)])
        deps = [(dg, da) for dg, da, _ in m['deps']]
        # a Kotlin-multiplatform root only points at its -android / -jvm artifact
        if m['packaging'] == 'pom' or any(dg == g and da in (a + '-android', a + '-jvm') for dg, da in deps):
            continue
        if (g, a + '-android') in best or (g, a + '-jvm') in best:
            continue
        kind = 'aar' if m['packaging'] == 'aar' else 'jar'
        rows.append(f"{'main' if (g, a) in main_set else 'test'}\t{g}:{a}:{best[(g, a)]}\t{kind}")
    with open(lock_file, 'w') as f:
        f.write('# generated by tools/resolve_aars.py from deps.roots; do not edit\n' + '\n'.join(rows) + '\n')
    print(f'{len(rows)} rows -> {lock_file}')


if __name__ == '__main__':
    main(*sys.argv[1:3])
