DELETE FROM ContactKey
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('A', 1, 'A')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('a', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('B', 2, 'B')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('b', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('C', 3, 'C')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('c', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('D', 4, 'D')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('d', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('E', 5, 'E')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('e', 5, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('F', 6, 'F')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('f', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('G', 7, 'G')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('g', 7, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('H', 8, 'H')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('h', 8, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('I', 9, 'I')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('i', 9, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('J', 10, 'J')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('j', 10, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('K', 11, 'K')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('k', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('L', 12, 'L')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('l', 12, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('M', 13, 'M')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('m', 13, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('N', 14, 'N')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('n', 14, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('O', 15, 'O')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('o', 15, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('P', 16, 'P')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('p', 16, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('Q', 17, 'Q')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('q', 17, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('R', 18, 'R')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('r', 18, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('S', 19, 'S')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('s', 19, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('T', 20, 'T')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('t', 20, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('U', 21, 'U')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('u', 21, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('V', 22, 'V')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('v', 22, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('W', 23, 'W')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('w', 23, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('X', 24, 'X')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('x', 24, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('Y', 25, 'Y')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('y', 25, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('Z', 26, 'Z')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('z', 26, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES (NULL, 27, '#')
/
