/*
 * Named characters for tile kinds; VillaGenerator's switch matches the room-floor, wall, door and
 * outer-floor characters as literals.
 */
package net.lanvomex.world.generator;

class TileChar {
    public static char charCell = '&';
    public static char charVoid = ' ';
    public static char charRoomFloor = ',';
    public static char charFloor = '.';
    public static char charTemp = 'T';
    public static char charOuterFloor = '~';
    public static char charWall = '#';
    public static char charDoorH = '|';
    public static char charDoorV = '-';
}
