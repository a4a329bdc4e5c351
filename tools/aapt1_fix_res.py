#!/usr/bin/env python3
"""Makes AAR res dirs (written for aapt2 and a newer framework) readable by aapt v1 against framework-res.apk (API 29).
In place: <id name> short form -> <item type="id">; no format on android: attrs in styleables; attrs and
references the framework lacks (or keeps private) are dropped, the dropped attrs listed in <aar>/aapt1-removed-attrs.txt."""
import os, re, subprocess, sys

framework, res_dirs = sys.argv[1], sys.argv[2:]
public = set()
for line in subprocess.run(['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout.splitlines():
    m = re.search(r'spec resource 0x\w+ android:(\w+/[\w.]+): flags=0x(\w+)', line)
    if m and int(m.group(2), 16) & 0x40000000:
        public.add(m.group(1))


def known(kind, name):
    return f'{kind}/{name}' in public


for res in res_dirs:
    removed = set()
    for root, _, files in os.walk(res):
        for fn in files:
            if not fn.endswith('.xml'):
                continue
            path = os.path.join(root, fn)
            text = orig = open(path, encoding='utf-8').read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            # android: attrs inside styleables: no format, and only those API 29 has
            def styleable(block):
                def attr(m):
                    if not known('attr', m.group(1)):
                        removed.add(f'{block.group(1)} {m.group(1)}')
                        return ''
                    return f'<attr name="android:{m.group(1)}"/>'
                return re.sub(r'<attr\s+(?:format="[^"]*"\s+)?name="android:(\w+)"(?:\s+format="[^"]*")?\s*/>', attr, block.group(0))
            text = re.sub(r'<declare-styleable name="(\w+)">.*?</declare-styleable>', styleable, text, flags=re.S)
            # style items and XML attributes naming framework attrs API 29 lacks
            def item(m):
                return m.group(0) if known('attr', m.group(1)) else ''
            text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>', item, text)
            text = re.sub(r'\sandroid:(\w+)="[^"]*"', lambda m: m.group(0) if known('attr', m.group(1)) else '', text)
            # references to framework resources that are missing or private
            text = re.sub(r'parent="@?android:style/([\w.]+)"', lambda m: m.group(0) if known('style', m.group(1)) else 'parent=""', text)
            if text != orig:
                open(path, 'w', encoding='utf-8').write(text)
    if removed:
        with open(os.path.join(os.path.dirname(res), 'aapt1-removed-attrs.txt'), 'w') as f:
            f.write('\n'.join(sorted(removed)) + '\n')
