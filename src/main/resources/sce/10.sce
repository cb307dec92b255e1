# Old Lair: the boss battle, then the ending; the gate back to the plain
tiles
4 4 10 12
5555555555
5000000005
5011111105
5010000105
5011111105
5900000095
5000000005
5900000095
5000000005
5000000005
5000330005
5555555555
Old Lair
# NPCs
0
# entry points: x y
1
80 144
# actors: typeId maxHp damage evasion moneyGain expGain, then chance itemId pairs
1
15 150 20 20 100 200 100 8
# events: id flag type trigger centerX centerY width height spriteIndex face entryIndex targetStage p0 p1 p2, shop items, enable flags, disable flags
3
70 1 4 1 80 64 64 48 0 0 0 0 1 0 0 0 1 71 1 70
71 0 6 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0
30 1 3 1 80 168 32 16 0 0 1 2 0 0 0 0 0 0
# dialogs
6
The air is cold here.
Bones lie by the pillars.
Something breathes in the dark.
The floor is scratched by claws.
There is no way back but the gate.
So you came at last. Fall like the others!
