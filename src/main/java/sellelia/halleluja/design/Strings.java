/*
 * Holds integer Android resource ids in public static fields. There is one field per upper-case
 * letter and one per lower-case letter, plus a second lower-case set with a 0 suffix that stops at
 * t. None of the fields is final, so they are not compile-time constants. They cannot serve as
 * switch case labels, and an assignment anywhere changes the value every later reader sees.
 */
package sellelia.halleluja.design;

/**
 * Being abstract with only static members, the class is never instantiated, and its fields are
 * read as Strings.resourceIdUpperA and so on.
 */
public abstract class Strings {
    /**
     * A through G run consecutively from 2131755126 to 2131755132, while H through Z form a
     * separate consecutive run from 2131755250. One letter's id therefore cannot be worked out
     * from another's across that gap.
     */
    public static int resourceIdUpperA = 2131755126;
    public static int resourceIdUpperB = 2131755127;
    public static int resourceIdUpperC = 2131755128;
    public static int resourceIdUpperD = 2131755129;
    public static int resourceIdUpperE = 2131755130;
    public static int resourceIdUpperF = 2131755131;
    public static int resourceIdUpperG = 2131755132;
    public static int resourceIdUpperH = 2131755250;
    public static int resourceIdUpperI = 2131755251;
    public static int resourceIdUpperJ = 2131755252;
    public static int resourceIdUpperK = 2131755253;
    public static int resourceIdUpperL = 2131755254;
    public static int resourceIdUpperM = 2131755255;
    public static int resourceIdUpperN = 2131755256;
    public static int resourceIdUpperO = 2131755257;
    public static int resourceIdUpperP = 2131755258;
    public static int resourceIdUpperQ = 2131755259;
    public static int resourceIdUpperR = 2131755260;
    public static int resourceIdUpperS = 2131755261;
    public static int resourceIdUpperT = 2131755262;
    public static int resourceIdUpperU = 2131755263;
    public static int resourceIdUpperV = 2131755264;
    public static int resourceIdUpperW = 2131755265;
    public static int resourceIdUpperX = 2131755266;
    public static int resourceIdUpperY = 2131755267;
    public static int resourceIdUpperZ = 2131755268;

    /**
     * Each plain lower-case id sits in one of three consecutive runs: a to g, h to o, and p to z.
     * The 0-suffixed ids form their own runs, with a gap between L0 at 2131755280 and M0 at
     * 2131755286.
     */
    public static int resourceIdLowerA = 2131755039;
    public static int resourceIdLowerA0 = 2131755269;
    public static int resourceIdLowerB = 2131755040;
    public static int resourceIdLowerB0 = 2131755270;
    public static int resourceIdLowerC = 2131755041;
    public static int resourceIdLowerC0 = 2131755271;
    public static int resourceIdLowerD = 2131755042;
    public static int resourceIdLowerD0 = 2131755272;
    public static int resourceIdLowerE = 2131755043;
    public static int resourceIdLowerE0 = 2131755273;
    public static int resourceIdLowerF = 2131755044;
    public static int resourceIdLowerF0 = 2131755274;
    public static int resourceIdLowerG = 2131755045;
    public static int resourceIdLowerG0 = 2131755275;
    public static int resourceIdLowerH = 2131755097;
    public static int resourceIdLowerH0 = 2131755276;
    public static int resourceIdLowerI = 2131755098;
    public static int resourceIdLowerI0 = 2131755277;
    public static int resourceIdLowerJ = 2131755099;
    public static int resourceIdLowerJ0 = 2131755278;
    public static int resourceIdLowerK = 2131755100;
    public static int resourceIdLowerK0 = 2131755279;
    public static int resourceIdLowerL = 2131755101;
    public static int resourceIdLowerL0 = 2131755280;
    public static int resourceIdLowerM = 2131755102;
    public static int resourceIdLowerM0 = 2131755286;
    public static int resourceIdLowerN = 2131755103;
    public static int resourceIdLowerN0 = 2131755287;
    public static int resourceIdLowerO = 2131755104;
    public static int resourceIdLowerO0 = 2131755288;
    public static int resourceIdLowerP = 2131755115;
    public static int resourceIdLowerP0 = 2131755289;
    public static int resourceIdLowerQ = 2131755116;
    public static int resourceIdLowerQ0 = 2131755290;
    public static int resourceIdLowerR = 2131755117;
    public static int resourceIdLowerR0 = 2131755291;
    public static int resourceIdLowerS = 2131755118;
    public static int resourceIdLowerS0 = 2131755292;
    public static int resourceIdLowerT = 2131755119;
    public static int resourceIdLowerT0 = 2131755293;
    /**
     * From u onward there is no 0-suffixed field, so code looking up a 0 variant must handle u
     * through z separately.
     */
    public static int resourceIdLowerU = 2131755120;
    public static int resourceIdLowerV = 2131755121;
    public static int resourceIdLowerW = 2131755122;
    public static int resourceIdLowerX = 2131755123;
    public static int resourceIdLowerY = 2131755124;
    public static int resourceIdLowerZ = 2131755125;
}
