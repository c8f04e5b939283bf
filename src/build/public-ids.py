#!/usr/bin/env python3
"""Writes src/main/res/values/ids.xml (aapt v1 needs each public id declared in values) and
src/main/res/values/public.xml: each resource that src/main/res defines gets the id that
the hand-written R.java holds (attr ids come from the R.styleable arrays and their index fields).
Prints the resources that R lacks: they need a new R field first. Run after adding a resource."""
import os, re, sys
import xml.etree.ElementTree as ET
base = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'main')
rsrc = open(os.path.join(base, 'java/com/valdetra/launcher/R.java')).read()
ids, arrays, index = {}, {}, {}
for m in re.finditer(r'static final class (\w+) \{(.*?)\n\s*\}', rsrc, re.S):
    cls, body = m.group(1), m.group(2)
    for f in re.finditer(r'public static int(\[\])? (\w+)\s*(?:=\s*([^;]+))?;', body):
        arr, name, val = f.groups()
        if cls == 'styleable':
            if arr: arrays[name] = [int(v, 0) for v in re.findall(r'0x[0-9a-fA-F]+|\d+', val)]
            else: index[name] = int(val or '0', 0)
        else:
            ids[(cls, name)] = int(val, 0)
for name, i in index.items():   # CompassView_compass_dial -> attr compass_dial
    for arr, vals in arrays.items():
        if name.startswith(arr + '_') and i < len(vals):
            ids[('attr', name[len(arr) + 1:])] = vals[i]
def scan(res, found):
    for d in sorted(os.listdir(res)):
        typ = d.split('-')[0]
        for f in sorted(os.listdir(os.path.join(res, d))):
            if typ != 'values':
                found.add((typ, f.split('.')[0]))
                if typ == 'layout':
                    for m in re.finditer(r'@\+id/(\w+)', open(os.path.join(res, d, f)).read()):
                        found.add(('id', m.group(1)))
                continue
            if f in ('public.xml', 'ids.xml'): continue
            for e in ET.parse(os.path.join(res, d, f)).getroot():
                t = e.get('type') if e.tag == 'item' else e.tag
                t = {'string-array': 'array', 'integer-array': 'array'}.get(t, t)
                if t == 'declare-styleable':
                    found.update(('attr', a.get('name')) for a in e if ':' not in a.get('name', ':'))
                elif e.get('name'):
                    found.add((t, e.get('name')))
res = os.path.join(base, 'res')
found = set()
scan(res, found)
open(os.path.join(res, 'values/ids.xml'), 'w').write(
    '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
    + ''.join('    <item type="id" name="%s"/>\n' % n for t, n in sorted(found) if t == 'id') + '</resources>\n')
out, missing = [], []
for typ, name in sorted(found):
    key = (typ, name.replace('.', '_'))   # R names Theme.SmartAuto Theme_SmartAuto
    if key in ids: out.append('    <public type="%s" name="%s" id="0x%08x"/>' % (typ, name, ids[key]))
    else: missing.append('%s/%s' % (typ, name))
open(os.path.join(res, 'values/public.xml'), 'w').write(
    '<?xml version="1.0" encoding="utf-8"?>\n<!-- Fixed ids: must equal the hand-written R.java; written by src/build/public-ids.py -->\n<resources>\n'
    + '\n'.join(out) + '\n</resources>\n')
if missing: print('not in R.java:', ' '.join(missing)); sys.exit(1)
