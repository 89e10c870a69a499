#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml from the committed R.java.

Every resource defined under src/main/res is pinned to the id that
com/sollaza/flighttrack/R.java gives it, so that the three committed R classes
match what aapt packages. aapt1 refuses to pin an id made only by @+id, so each
pinned id is also declared in ids.xml. A defined resource that R.java lacks is
reported: add it to R.java first. Run it from the project root after adding or
removing resources.
"""
import os, re, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src/main/res')
R_JAVA = os.path.join(ROOT, 'src/main/java/com/sollaza/flighttrack/R.java')
GENERATED = ('public.xml', 'ids.xml')
FILE_TYPES = ('drawable', 'layout', 'anim', 'xml', 'raw', 'menu', 'color')
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'bool': 'bool',
              'integer': 'integer', 'plurals': 'plurals', 'array': 'array', 'string-array': 'array',
              'integer-array': 'array', 'attr': 'attr', 'drawable': 'drawable'}


def committed_ids():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r'\s*public static final int (\w+) = (\d+);', line)
        if m and kind != 'styleable':
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def defined_resources():
    found, new_ids, enum_ids = set(), set(), set()
    for folder in sorted(os.listdir(RES)):
        path = os.path.join(RES, folder)
        kind = folder.split('-')[0]
        for name in sorted(os.listdir(path)):
            if name in GENERATED:
                continue
            text = open(os.path.join(path, name), encoding='utf-8', errors='replace').read()
            if kind in FILE_TYPES and not (kind == 'color' and name.endswith('.xml') and '<resources' in text):
                found.add((kind, name.split('.')[0]))
            if kind == 'values':
                for tag, name_ in re.findall(r'<([\w-]+)\s[^>]*?name="([\w.]+)"', text):
                    if tag == 'item':
                        continue
                    if tag in VALUE_TAGS:
                        found.add((VALUE_TAGS[tag], name_.replace('.', '_')))
                    elif tag in ('enum', 'flag'):
                        enum_ids.add(name_)
                for attrs in re.findall(r'<item\s([^>]*)>', text):
                    t, n = re.search(r'type="(\w+)"', attrs), re.search(r'name="(\w+)"', attrs)
                    if t and n:
                        found.add((t.group(1), n.group(1)))
            for name_ in re.findall(r'@\+id/(\w+)', text):
                new_ids.add(name_)
    found |= {('id', n) for n in new_ids | enum_ids}
    return found, new_ids - enum_ids


def main():
    ids = committed_ids()
    found, new_ids = defined_resources()
    missing = sorted(f'{k}/{n}' for k, n in found if (k, n) not in ids)
    if missing:
        print('Defined but not in R.java (add them there first):\n  ' + '\n  '.join(missing))
        return 1
    values = os.path.join(RES, 'values')
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, 'public.xml'), 'w', encoding='utf-8') as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin_resources.py from R.java. -->\n<resources>\n')
        for kind, name in sorted(found, key=lambda k: ids[k]):
            out.write(f'    <public type="{kind}" name="{name}" id="0x{ids[(kind, name)]:08x}"/>\n')
        out.write('</resources>\n')
    with open(os.path.join(values, 'ids.xml'), 'w', encoding='utf-8') as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin_resources.py. -->\n<resources>\n')
        for name in sorted(new_ids):
            out.write(f'    <item type="id" name="{name}"/>\n')
        out.write('</resources>\n')
    print(f'pinned {len(found)} resources, {len(new_ids)} ids')
    return 0


if __name__ == '__main__':
    sys.exit(main())
