#!/usr/bin/env python3
"""Compiles tools/maps/NN.txt (NN = map id 0-54) into src/main/resources/res/date/map.dat.

The layout is the one GameCanvas.loadMap reads (big-endian): short N, int offset[N] counted from the
end of that table, then per map: short w0, h0 (layer 0, 16x8 tiles = twice the cell grid), short w1, h1
(layer 1, 32x16 cells), byte terrain[w0*h0], byte cell[w1*h1] (bits 0-5: 1-based event index, bits 6-7:
collision 0 free, 1 hole, 2 wall), short objectCount, {int word, short group}*, short eventCount, int event*.
Ids with no file share one small room.

A map file has three sections, each started by its name on a line of its own; '#' after a space starts a
comment, and blank lines are skipped:
  cells    rows of the grid: '#' wall, '.' floor, 'o' hole, and a letter or digit for a floor cell that
           holds the event of that name
  objects  type x y [state=N] [dir=N] [mode=N] [group=N]
  events   name kind [a= b= c= x= y= dir=] (kind 2, a warp to map (a,b,c), cell (x,y), facing dir)
                     [low=N] [high=N] (any other kind: bits 4-15 and 16-31)
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources', 'res', 'date', 'map.dat')
COUNT = 55
DEFAULT = """cells
######
#....#
#....#
#....#
#....#
######
"""


def event_word(kind, f):
    if kind == 2:
        return (2 | (f.get('c', 0) & 0x3F) << 4 | (f.get('dir', 0) & 0x7) << 10 | (f.get('b', 0) & 0x7) << 13
                | (f.get('x', 0) & 0x3F) << 16 | (f.get('y', 0) & 0x3F) << 22 | (f.get('a', 0) & 0xF) << 28)
    return kind & 0xF | (f.get('low', 0) & 0xFFF) << 4 | (f.get('high', 0) & 0xFFFF) << 16


def fields(words):
    return dict((k, int(v, 0)) for k, v in (w.split('=') for w in words))


def compile_map(text):
    section, rows, objects, events = None, [], [], []
    for line in text.splitlines():
        line = line.split(' #')[0].rstrip()
        if not line or line.startswith('# ') or line == '#':
            continue
        if line in ('cells', 'objects', 'events'):
            section = line
        elif section == 'cells':
            rows.append(line)
        elif section == 'objects':
            w = line.split()
            objects.append((int(w[0]), int(w[1]), int(w[2]), fields(w[3:])))
        elif section == 'events':
            w = line.split()
            events.append((w[0], event_word(int(w[1]), fields(w[2:]))))
    names = [n for n, _ in events]
    w1, h1 = max(len(r) for r in rows), len(rows)
    cells, terrain = bytearray(w1 * h1), bytearray(4 * w1 * h1)
    for y, row in enumerate(rows):
        for x, ch in enumerate(row.ljust(w1, '#')):
            code = {'#': 2, 'o': 1}.get(ch, 0)
            index = names.index(ch) + 1 if ch in names else 0
            cells[x + y * w1] = code << 6 | index
            for dy in (0, 1):
                for dx in (0, 1):
                    terrain[2 * x + dx + (2 * y + dy) * 2 * w1] = 1 if code == 0 else 0
    out = struct.pack('>hhhh', 2 * w1, 2 * h1, w1, h1) + bytes(terrain) + bytes(cells)
    out += struct.pack('>h', len(objects))
    for t, x, y, f in objects:
        word = (t & 0x3F | (f.get('state', 0) & 0x1F) << 6 | (f.get('dir', 0) & 0x7) << 11
                | (f.get('mode', 0) & 0x3) << 14 | (x & 0xFF) << 16 | (y & 0xFF) << 24)
        out += struct.pack('>ih', word - (1 << 32) if word >= 1 << 31 else word, f.get('group', 0))
    out += struct.pack('>h', len(events))
    for _, word in events:
        out += struct.pack('>i', word - (1 << 32) if word >= 1 << 31 else word)
    return out


def main():
    blocks, offsets, shared = b'', [], None
    for m in range(COUNT):
        path = os.path.join(HERE, 'maps', '%02d.txt' % m)
        if os.path.exists(path):
            offsets.append(len(blocks))
            blocks += compile_map(open(path, encoding='utf-8').read())
        else:
            if shared is None:
                shared = len(blocks)
                blocks += compile_map(DEFAULT)
            offsets.append(shared)
    with open(OUT, 'wb') as f:
        f.write(struct.pack('>h', COUNT) + b''.join(struct.pack('>i', o) for o in offsets) + blocks)
    print('%s: %d bytes' % (OUT, 2 + 4 * COUNT + len(blocks)))


if __name__ == '__main__':
    sys.exit(main())
