#!/usr/bin/env python3
"""Writes the pom's <includes> from `tools/compile-all.sh --fixpoint` output (stdin): a folder whose files
all compile becomes dir/*.java, else each file is named. The same for stubs/ (its packages are not in
src/main/java, so a pattern names the files of one root only)."""
import os, re, sys
keep = [l.strip() for l in sys.stdin if l.strip() and not l.startswith('#')]
lines = []
for root in ('src/main/java/', 'stubs/'):
    by_dir = {}
    for p in sorted(p[len(root):] for p in keep if p.startswith(root)):
        by_dir.setdefault(os.path.dirname(p), []).append(p)
    for d, files in sorted(by_dir.items()):
        all_files = [f for f in os.listdir(root + d) if f.endswith('.java')]
        lines += [d + '/*.java'] if len(files) == len(all_files) else files
pom = open('pom.xml').read()
inc = '\n'.join('            <include>%s</include>' % l for l in ['**/R.java'] + lines)
pom = re.sub(r'(<includes>\n).*?(\n\s*</includes>)', lambda m: m.group(1) + inc + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print('%d include lines' % len(lines))
