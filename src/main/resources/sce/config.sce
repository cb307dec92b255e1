# hero: x y level baseMaxHp baseMaxMp baseAttack baseDefense baseAgility baseMagic money
160 136 1 60 20 5 15 10 10 0
# skills: nameLine descLine amount mpCost level shape
4
18 19 20 4 1 0
20 21 16 6 2 1
22 23 14 8 3 2
24 25 12 12 4 3
# items: kind price hpGain mpGain hpBonus mpBonus defenseBonus attackBonus agilityBonus nameLine descLine
9
0 0 0 0 0 0 0 0 0 0 1
0 10 40 0 0 0 0 0 0 2 3
0 16 0 20 0 0 0 0 0 4 5
1 60 0 0 0 0 6 0 0 6 7
2 50 0 0 0 0 0 4 0 8 9
3 40 0 0 20 0 0 0 0 10 11
4 30 0 0 10 0 0 0 0 12 13
5 30 0 0 0 0 0 0 5 14 15
6 80 0 0 0 10 0 0 0 16 17
