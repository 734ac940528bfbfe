#!/usr/bin/env python3
"""Developer aid: finds the largest set of src/main/java files that compiles (javac, leaving out
every file with an error and then those that break without it, until none fails) and rewrites
the <excludes> block of pom.xml with the rest, one block a part (tools/parts.py).
Needs one `mvn -q compile` first (classpath, unpacked AARs, R.java)."""
import os, re, subprocess, sys
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from parts import PARTS, part
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
if not os.path.exists('target/cp.txt'):
    subprocess.run('mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test', shell=True)
cp = 'target/classes:' + open('target/cp.txt').read().strip()
lombok = ':'.join(p for p in cp.split(':') if 'lombok' in p)
find = lambda d: sorted(subprocess.run("find %s -name '*.java' 2>/dev/null" % d, shell=True, capture_output=True, text=True).stdout.split())
allsrc, extra = find('src/main/java'), find('stubs/java target/generated-sources/r')
excluded = set()
while True:
    open('target/fit-sources.txt', 'w').write('\n'.join([s for s in allsrc if s not in excluded] + extra))
    subprocess.run('rm -rf target/fit-classes; mkdir -p target/fit-classes', shell=True)
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-encoding', 'UTF-8', '-processorpath', lombok,
                        '-d', 'target/fit-classes', '-cp', cp, '@target/fit-sources.txt'], capture_output=True, text=True)
    bad = set(re.findall(r'^(src/main/java/\S+\.java):\d+: error', r.stderr, re.M))
    other = set(re.findall(r'^(\S+\.java):\d+: error', r.stderr, re.M)) - bad
    if other:
        sys.exit('errors outside src/main/java:\n' + r.stderr[:5000])
    if not bad:
        break
    excluded |= bad
blocks = {}
for f in sorted(excluded):
    blocks.setdefault(part(f), []).append(f.replace('src/main/java/', ''))
xml = ''
for n, _ in PARTS + [('?', [])]:
    if n in blocks:
        xml += '            <!-- %s -->\n' % n + ''.join('            <exclude>%s</exclude>\n' % f for f in blocks[n])
pom = open('pom.xml').read()
pom = re.sub(r'(<excludes>\n)(.*?)(          </excludes>)', lambda m: m.group(1) + xml + m.group(3), pom, count=1, flags=re.S)
open('pom.xml', 'w').write(pom)
print('left out: %d of %d files' % (len(excluded), len(allsrc)))
for n, _ in PARTS:
    print('  %-10s %d' % (n, len(blocks.get(n, []))))
