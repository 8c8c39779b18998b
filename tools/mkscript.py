#!/usr/bin/env python3
"""Compiles tools/script.txt into src/main/resources/res/date/script.bin (the layout is described at the
top of src/main/java/ScriptRunner.java).

'#' starts a comment; blank lines are skipped. `script N` starts script id N, `name:` is a label (names
are global), and every other line is a command and its numbers:
  nop | end | say kind text | battle anim a b c x y | pan dx dy | quest kind id x y | pick kind label...
  | object type id state | ability phase | newgame | stage a b c x y | ending time | pause n
quest takes a cell (x, y) and writes its centre in world pixels (x*32+16, y*16+8).
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
SRC = os.path.join(HERE, 'script.txt')
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources', 'res', 'date', 'script.bin')
OPS = {'nop': 0, 'end': 1, 'say': 2, 'battle': 3, 'pan': 4, 'quest': 5, 'pick': 6, 'object': 7,
       'ability': 8, 'newgame': 9, 'stage': 10, 'ending': 11, 'pause': 12}
ARGS = {'nop': 0, 'end': 0, 'say': 2, 'battle': 6, 'pan': 2, 'quest': 4, 'object': 3, 'ability': 1,
        'newgame': 0, 'stage': 5, 'ending': 1, 'pause': 1}


def main():
    code, starts, labels, fixups = bytearray(), {}, {}, []
    for number, line in enumerate(open(SRC, encoding='utf-8'), 1):
        w = line.split('#')[0].split()
        if not w:
            continue
        if w[0] == 'script':
            starts[int(w[1])] = len(code)
            continue
        if len(w) == 1 and w[0].endswith(':'):
            labels[w[0][:-1]] = len(code)
            continue
        op = w[0]
        if op == 'pick':
            code += struct.pack('>Bhh', OPS[op], int(w[1]), len(w) - 2)
            for name in w[2:]:
                fixups.append((len(code), name, number))
                code += b'\0\0'
            continue
        if len(w) - 1 != ARGS[op]:
            sys.exit('script.txt:%d: %s takes %d numbers' % (number, op, ARGS[op]))
        args = [int(v) for v in w[1:]]
        if op == 'quest':
            args[2:] = [args[2] * 32 + 16, args[3] * 16 + 8]
        code += struct.pack('>B%dh' % len(args), OPS[op], *args)
    for at, name, number in fixups:
        if name not in labels:
            sys.exit('script.txt:%d: no label %s' % (number, name))
        struct.pack_into('>h', code, at, labels[name])
    count, shared = max(starts) + 1, len(code)
    code.append(OPS['end'])
    offsets = [starts.get(i, shared) for i in range(count)]
    with open(OUT, 'wb') as f:
        f.write(struct.pack('>hh%dh' % count, count, len(code), *offsets) + bytes(code))
    print('%s: %d bytes, scripts %s' % (OUT, 4 + 2 * count + len(code), sorted(starts)))


if __name__ == '__main__':
    sys.exit(main())
