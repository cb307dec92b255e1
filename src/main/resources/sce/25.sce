# Town: no encounters; villager, shop, inn, a greeting on the first arrival, the gate to the plain
tiles
4 4 14 14
55555555555555
50000000000005
50888000088805
50888000088805
50000000000005
50000000000005
50000000000005
50000020000005
50000000000005
50001000000005
50000000000005
50000000000005
50000033000005
55555555555555
Town
# NPCs: type x y anim message
3
2 112 80 1 Monsters roam the plain. Rest at the inn before you go east.
3 168 80 1 Welcome to my shop!
4 40 72 1 A bed is 5 gold a night.
# entry points: x y
1
112 176
# actors
0
# events: id flag type trigger centerX centerY width height spriteIndex face entryIndex targetStage p0 p1 p2, shop items, enable flags, disable flags
5
61 1 5 0 0 0 0 0 0 0 0 0 1 1 0 0 0 1 61
23 1 3 1 112 200 32 16 0 0 0 2 0 0 0 0 0 0
20 1 1 2 112 80 40 48 2 1 0 0 0 0 0 0 0 0
21 1 2 2 168 80 40 48 3 2 0 0 0 0 0 8 1 2 3 4 5 6 7 8 0 0
22 1 7 2 40 72 40 48 4 3 0 0 0 0 0 0 0 0
# dialogs
1
Welcome, traveller! Our shop and inn are open to you.
