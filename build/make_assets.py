#!/usr/bin/env python3
"""Makes src/main/assets: the bundled database.db and plain one-colour placeholder images."""
import os, sqlite3, struct, zlib

ASSETS = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'assets')

CATEGORIES = ['social', 'shopping', 'loyalty', 'cards', 'banks', 'travel', 'other']
TEMPLATES = [  # title, image, type, category_id
    ('Email', 'email.png', 'standard', 1),
    ('Amazon', 'amazon.png', 'standard', 2),
    ('Loyalty Card', 'loyalty.png', 'standard', 3),
    ('Credit Card', 'creditcard.png', 'credit', 4),
    ('Online Banking', 'bank.png', 'standard', 5),
    ('Airline', 'airline.png', 'standard', 6),
]
COLOURS = [(0x3b, 0x59, 0x98), (0xff, 0x99, 0x00), (0x8e, 0x44, 0xad), (0x27, 0xae, 0x60),
           (0x2c, 0x3e, 0x50), (0x16, 0xa0, 0x85), (0x7f, 0x8c, 0x8d)]


def png(path, rgb, size=48):
    row = b'\x00' + bytes(rgb) * size
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(row * size)) + chunk(b'IEND', b''))


os.makedirs(ASSETS, exist_ok=True)
db_path = os.path.join(ASSETS, 'database.db')
if os.path.exists(db_path):
    os.remove(db_path)
db = sqlite3.connect(db_path)
db.executescript('''
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE category (_id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE item_template (_id INTEGER PRIMARY KEY, title TEXT, image TEXT, type TEXT, category_id INTEGER);
CREATE TABLE item (_id INTEGER PRIMARY KEY, title TEXT, image TEXT, category_id INTEGER, type TEXT,
    is_favourite TEXT, is_synced TEXT, sync_date TEXT, to_delete_from_server TEXT, is_favourite_synced TEXT, sync_type TEXT);
CREATE TABLE item_value (item_id INTEGER, name TEXT, value TEXT, `order` INTEGER);
''')
db.executemany('INSERT INTO category (_id, name) VALUES (?, ?)', [(i + 1, n) for i, n in enumerate(CATEGORIES)])
db.executemany('INSERT INTO item_template (title, image, type, category_id) VALUES (?, ?, ?, ?)', TEMPLATES)
db.commit()
db.close()

for i, name in enumerate(CATEGORIES):
    png(os.path.join(ASSETS, 'category%s.png' % name), COLOURS[i])
png(os.path.join(ASSETS, 'custom.png'), (0x95, 0xa5, 0xa6))
for title, image, _, category_id in TEMPLATES:
    png(os.path.join(ASSETS, image), COLOURS[category_id - 1])
