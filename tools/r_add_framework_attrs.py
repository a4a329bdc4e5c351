#!/usr/bin/env python3
"""Puts back into every R.java the styleable entries of framework attrs that aapt v1 could not know (listed as
"<Styleable> <attr>" in <aar>/aapt1-removed-attrs.txt), with the attr's real id read from android-all,
keeping each int[] sorted and renumbering its indices. AndroidX reads such fields (e.g. ColorStateListItem_android_lStar)."""
import glob, re, subprocess, sys

android_all, r_dir, removed_files = sys.argv[1], sys.argv[2], sys.argv[3:]
pairs = {tuple(l.split()) for f in removed_files for l in open(f) if l.strip()}
if not pairs:
    sys.exit(0)
javap = subprocess.run(['javap', '-constants', '-cp', android_all, 'android.R$attr'], capture_output=True, text=True).stdout
ids = {m.group(1): int(m.group(2)) for m in re.finditer(r'int (\w+) = (-?\d+);', javap)}
for path in glob.glob(f'{r_dir}/**/R.java', recursive=True):
    text = open(path).read()
    for styleable, attr in pairs:
        m = re.search(r'public static final int\[\] %s\s*=\s*\{([^}]*)\};' % styleable, text)
        if not m or attr not in ids or f' {styleable}_android_{attr}=' in text.replace(' = ', '='):
            continue
        arr = [int(x, 16) if x.strip().startswith('0x') else int(x) for x in m.group(1).replace('\n', ' ').split(',') if x.strip()]
        fields = {f.group(1): int(f.group(2)) for f in re.finditer(r'public static final int %s_(\w+)\s*=\s*(\d+);' % styleable, text)}
        by_id = {arr[i]: n for n, i in fields.items()}
        by_id[ids[attr]] = f'android_{attr}'
        order = sorted(by_id)
        text = text[:m.start(1)] + ', '.join('0x%08x' % i for i in order) + text[m.end(1):]
        for i, attr_id in enumerate(order):
            name = by_id[attr_id]
            line = f'public static final int {styleable}_{name}={i};'
            text, n = re.subn(r'public static final int %s_%s\s*=\s*\d+;' % (styleable, name), line, text)
            if not n:
                text = text.replace(m.group(0)[:40], line + '\n    ' + m.group(0)[:40], 1)
        open(path, 'w').write(text)
