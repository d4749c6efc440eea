/*
 * Groups integer tables, the public arrays attrSetN, with int constants whose names pair each one
 * to a table and whose values are subscripts into it. A reader picks a table, uses a paired
 * constant as the subscript and gets the element stored there, for example
 * attrSet24[attrSet24Index12]. The class has no methods and no instance state, and Java does not
 * let an abstract class be instantiated directly, so every member is reached statically. Nothing
 * links a constant to its table at compile or run time. A constant stays correct only while its
 * table keeps the element order written here.
 */
package app.resources;

/**
 * Attribute id sets; each {@code attrSetNIndexM} constant is the position M of an entry within {@code attrSetN}.
 */
public abstract class ResourceIds {
  /**
   * Worked lookup: attrSet24 holds 24 values, so its valid subscripts are 0 to 23, and
   * attrSet24[attrSet24Index12] skips twelve entries (16843039, 16843040, 16843840, 2130968670,
   * then eight more) to return 2130968704. As a static final int with a literal initialiser, this
   * is a compile-time constant that javac copies into each reading class, so editing the 12 here
   * reaches those classes only once they are recompiled.
   */
  public static final int attrSet24Index12 = 12;
  /**
   * attrSet30 has 42 entries, subscripts 0 to 41, and position 35 holds 2130969222. The constants
   * for this table appear scattered through the list, from Index0 at the end of the constant
   * block's middle to Index41 near the top, so search by name rather than by neighbourhood when
   * checking one.
   */
  public static final int attrSet30Index35 = 35;
  /**
   * attrSet102 holds 36 values, so 0 to 35 are valid, and subscript 24 reaches 2130969279.
   * Inserting a value into attrSet102 before position 24 would shift that element to 25 while this
   * constant still said 24, so the lookup would silently return a different element.
   */
  public static final int attrSet102Index24 = 24;
  /**
   * attrSet121[4] is 2130968670. The same value sits at position 3 of attrSet24, position 6 of
   * attrSet75 and position 1 of attrSet77, so a value has no single position. A constant means
   * something only together with the table named in it: attrSet121Index4 used on attrSet24 would
   * return 2130968699 instead.
   */
  public static final int attrSet121Index4 = 4;
  /**
   * attrSet131 has 16 entries, and subscript 9 reaches 16843108. Its values rise from start to
   * end, so Arrays.binarySearch(attrSet131, 16843108) would also return 9, which offers a way to
   * cross-check this constant against the table.
   */
  public static final int attrSet131Index9 = 9;
  /**
   * attrSet133 is the longest table with named positions here, 74 entries with subscripts 0 to 73,
   * and position 45 holds 2130969200. Its constants run through 0 to 73 but leave out 62 and 63,
   * so those two elements have no name in this class.
   */
  public static final int attrSet133Index45 = 45;
  public static final int attrSet24Index13 = 13;
  public static final int attrSet30Index36 = 36;
  /**
   * attrSet78[0] is 16843191, and attrSet78 has ten entries, with all ten positions named by
   * constants from Index0 to Index9. Position 0 is valid only for a table with at least one
   * element: on the zero-length attrSet4 or attrSet14, even subscript 0 throws
   * ArrayIndexOutOfBoundsException.
   */
  public static final int attrSet78Index0 = 0;
  public static final int attrSet102Index25 = 25;
  public static final int attrSet121Index5 = 5;
  public static final int attrSet131Index10 = 10;
  public static final int attrSet133Index46 = 46;
  public static final int attrSet24Index14 = 14;
  public static final int attrSet30Index37 = 37;
  public static final int attrSet78Index1 = 1;
  public static final int attrSet102Index26 = 26;
  public static final int attrSet121Index6 = 6;
  /**
   * attrSet131Index12 reaches 2130969153. The attrSet131 constants step 9, 10, 12, 14, so
   * positions 11 and 13, which hold 16844165 and 2130969163, have no constant. Reading them needs
   * a literal subscript or a new constant with the matching value.
   */
  public static final int attrSet131Index12 = 12;
  public static final int attrSet133Index47 = 47;
  public static final int attrSet24Index15 = 15;
  /**
   * attrSet30[39] is 2130969754. The attrSet30 constants go from 37 straight to 39. Position 38
   * holds 2130969742, and position 2 has no constant either.
   */
  public static final int attrSet30Index39 = 39;
  public static final int attrSet78Index2 = 2;
  public static final int attrSet102Index27 = 27;
  public static final int attrSet121Index7 = 7;
  public static final int attrSet131Index14 = 14;
  public static final int attrSet133Index48 = 48;
  public static final int attrSet24Index16 = 16;
  public static final int attrSet30Index40 = 40;
  public static final int attrSet78Index3 = 3;
  public static final int attrSet102Index28 = 28;
  public static final int attrSet121Index8 = 8;
  /**
   * attrSet133[49] is 2130969209, one of the run 2130969207 to 2130969210 at positions 47 to 50.
   * Consecutive constants in that run let a loop from attrSet133Index47 to attrSet133Index50 visit
   * exactly those four values.
   */
  public static final int attrSet133Index49 = 49;
  public static final int attrSet24Index17 = 17;
  public static final int attrSet30Index41 = 41;
  public static final int attrSet78Index4 = 4;
  /**
   * attrSet99 holds five values, 16843093, 16843097, 16843173, 2130969428 and 2130969734.
   * Constants Index0 to Index4 name every one of them, so attrSet99[attrSet99Index0] is 16843093.
   */
  public static final int attrSet99Index0 = 0;
  public static final int attrSet102Index31 = 31;
  public static final int attrSet121Index9 = 9;
  /**
   * attrSet132 has one element, 2130969935, so its only valid subscript is 0. Any other value
   * would throw ArrayIndexOutOfBoundsException when used.
   */
  public static final int attrSet132Index0 = 0;
  public static final int attrSet133Index50 = 50;
  /**
   * attrSet20 holds 27 values. Constants Index0 to Index26 cover all of its positions, so
   * attrSet20[attrSet20Index0] is 2130968650 and attrSet20[attrSet20Index26] is its last element,
   * 2130970063.
   */
  public static final int attrSet20Index0 = 0;
  public static final int attrSet24Index18 = 18;
  public static final int attrSet78Index5 = 5;
  public static final int attrSet99Index1 = 1;
  public static final int attrSet102Index32 = 32;
  public static final int attrSet133Index51 = 51;
  public static final int attrSet20Index1 = 1;
  public static final int attrSet24Index19 = 19;
  public static final int attrSet78Index6 = 6;
  public static final int attrSet99Index2 = 2;
  public static final int attrSet102Index33 = 33;
  /**
   * attrSet133[0] is 16842766, the smallest value in that rising table. The constant is declared
   * after attrSet133Index52 because the order of the constant block carries no meaning. Only the
   * value matters.
   */
  public static final int attrSet133Index0 = 0;
  public static final int attrSet133Index52 = 52;
  public static final int attrSet20Index2 = 2;
  public static final int attrSet24Index20 = 20;
  public static final int attrSet78Index7 = 7;
  public static final int attrSet99Index3 = 3;
  public static final int attrSet102Index34 = 34;
  public static final int attrSet133Index1 = 1;
  public static final int attrSet133Index53 = 53;
  public static final int attrSet20Index3 = 3;
  public static final int attrSet24Index21 = 21;
  /**
   * attrSet33 has two entries, 2130968824 and 2130968827, so attrSet33Index0 and attrSet33Index1
   * are both of its valid subscripts.
   */
  public static final int attrSet33Index0 = 0;
  /**
   * attrSet74 has seven entries, and constants Index0 to Index6 name all of them. attrSet74[0] is
   * 16843296 and attrSet74[6] is 2130969765.
   */
  public static final int attrSet74Index0 = 0;
  public static final int attrSet78Index8 = 8;
  public static final int attrSet99Index4 = 4;
  public static final int attrSet102Index35 = 35;
  public static final int attrSet133Index2 = 2;
  public static final int attrSet133Index54 = 54;
  public static final int attrSet20Index4 = 4;
  public static final int attrSet24Index23 = 23;
  public static final int attrSet33Index1 = 1;
  public static final int attrSet74Index1 = 1;
  public static final int attrSet78Index9 = 9;
  public static final int attrSet133Index3 = 3;
  public static final int attrSet133Index55 = 55;
  public static final int attrSet20Index5 = 5;
  public static final int attrSet74Index2 = 2;
  /**
   * attrSet100 has 16 entries, and constants Index0 to Index15 cover every position. attrSet100[0]
   * is 2130968615, and attrSet100[13] is 2130969283, a value that is also the last element of
   * attrSet78.
   */
  public static final int attrSet100Index0 = 0;
  public static final int attrSet133Index4 = 4;
  public static final int attrSet133Index56 = 56;
  public static final int attrSet20Index6 = 6;
  public static final int attrSet34Index0 = 0;
  public static final int attrSet74Index3 = 3;
  public static final int attrSet100Index1 = 1;
  public static final int attrSet133Index5 = 5;
  public static final int attrSet133Index57 = 57;
  public static final int attrSet20Index7 = 7;
  public static final int attrSet34Index1 = 1;
  public static final int attrSet74Index4 = 4;
  /**
   * attrSet80 has 11 entries, and attrSet80[0] is 16843015. Its constants name 0 to 4 and 6 to 10.
   * Position 5, which holds 2130968743, has no constant here, although the same value is position
   * 0 of attrSet83.
   */
  public static final int attrSet80Index0 = 0;
  public static final int attrSet100Index2 = 2;
  public static final int attrSet133Index6 = 6;
  public static final int attrSet133Index58 = 58;
  public static final int attrSet20Index8 = 8;
  public static final int attrSet34Index2 = 2;
  public static final int attrSet74Index5 = 5;
  public static final int attrSet80Index1 = 1;
  public static final int attrSet100Index3 = 3;
  public static final int attrSet133Index7 = 7;
  public static final int attrSet133Index59 = 59;
  public static final int attrSet20Index9 = 9;
  /**
   * attrSet28 holds eleven rising values from 2130968760 to 2130968770. Only position 0 has a
   * constant, so reads of the other ten need their own subscripts.
   */
  public static final int attrSet28Index0 = 0;
  public static final int attrSet74Index6 = 6;
  public static final int attrSet80Index2 = 2;
  public static final int attrSet100Index4 = 4;
  /**
   * attrSet130 has 27 entries, and constants Index0 to Index26 cover them all. attrSet130[0] is
   * 2130969846. Its values rise but are not contiguous, so a subscript cannot be computed by
   * subtracting the first value: 2130969849 sits at position 2, not 3.
   */
  public static final int attrSet130Index0 = 0;
  public static final int attrSet133Index8 = 8;
  public static final int attrSet133Index60 = 60;
  public static final int attrSet20Index10 = 10;
  public static final int attrSet80Index3 = 3;
  public static final int attrSet100Index5 = 5;
  /**
   * attrSet108 has the single value 2130969462, which is also attrSet34[1] (named by
   * attrSet34Index1). The two constants therefore reach the same number through different tables
   * and different subscripts.
   */
  public static final int attrSet108Index0 = 0;
  public static final int attrSet130Index1 = 1;
  public static final int attrSet133Index9 = 9;
  public static final int attrSet133Index61 = 61;
  public static final int attrSet20Index11 = 11;
  /**
   * attrSet75 has 22 entries. Its constants cover 0 to 16 and 19 to 21, leaving positions 17 and
   * 18, which hold 2130969734 and 2130969742, without names. attrSet75[0] is 16842964.
   */
  public static final int attrSet75Index0 = 0;
  public static final int attrSet80Index4 = 4;
  public static final int attrSet100Index6 = 6;
  public static final int attrSet130Index2 = 2;
  public static final int attrSet133Index10 = 10;
  /**
   * attrSet133Index64 reaches 2130969797. The attrSet133 constants jump here from 61 to 64,
   * passing over 2130969734 and 2130969742, the same pair that sits at positions 3 and 4 of
   * attrSet23.
   */
  public static final int attrSet133Index64 = 64;
  public static final int attrSet20Index12 = 12;
  public static final int attrSet30Index0 = 0;
  public static final int attrSet75Index1 = 1;
  public static final int attrSet80Index6 = 6;
  public static final int attrSet100Index7 = 7;
  public static final int attrSet130Index3 = 3;
  public static final int attrSet133Index11 = 11;
  public static final int attrSet133Index65 = 65;
  public static final int attrSet20Index13 = 13;
  public static final int attrSet30Index1 = 1;
  public static final int attrSet75Index2 = 2;
  public static final int attrSet80Index7 = 7;
  public static final int attrSet100Index8 = 8;
  public static final int attrSet130Index4 = 4;
  public static final int attrSet133Index12 = 12;
  public static final int attrSet133Index66 = 66;
  public static final int attrSet20Index14 = 14;
  public static final int attrSet30Index3 = 3;
  public static final int attrSet75Index3 = 3;
  public static final int attrSet80Index8 = 8;
  public static final int attrSet100Index9 = 9;
  /**
   * attrSet111 has twelve entries, and only its first, 16842948, has a constant. 16842948 is also
   * position 0 of attrSet39, attrSet40, attrSet67 and the one-element attrSet142.
   */
  public static final int attrSet111Index0 = 0;
  public static final int attrSet130Index5 = 5;
  public static final int attrSet133Index13 = 13;
  public static final int attrSet133Index67 = 67;
  public static final int attrSet20Index15 = 15;
  public static final int attrSet30Index4 = 4;
  public static final int attrSet75Index4 = 4;
  public static final int attrSet80Index9 = 9;
  public static final int attrSet100Index10 = 10;
  public static final int attrSet130Index6 = 6;
  public static final int attrSet133Index14 = 14;
  public static final int attrSet133Index68 = 68;
  public static final int attrSet20Index16 = 16;
  public static final int attrSet30Index5 = 5;
  public static final int attrSet75Index5 = 5;
  public static final int attrSet80Index10 = 10;
  public static final int attrSet100Index11 = 11;
  /**
   * attrSet112 holds the single value 2130969249, so 0 is its only valid subscript.
   */
  public static final int attrSet112Index0 = 0;
  public static final int attrSet130Index7 = 7;
  public static final int attrSet133Index15 = 15;
  public static final int attrSet133Index69 = 69;
  public static final int attrSet20Index17 = 17;
  public static final int attrSet30Index6 = 6;
  public static final int attrSet75Index6 = 6;
  public static final int attrSet100Index12 = 12;
  public static final int attrSet130Index8 = 8;
  public static final int attrSet133Index16 = 16;
  public static final int attrSet133Index70 = 70;
  public static final int attrSet20Index18 = 18;
  public static final int attrSet30Index7 = 7;
  public static final int attrSet75Index7 = 7;
  public static final int attrSet100Index13 = 13;
  /**
   * attrSet113 holds the single value 2130968700, so 0 is its only valid subscript. The same value
   * does not appear at any position of attrSet24, which lists 2130968699 and then 2130968701.
   */
  public static final int attrSet113Index0 = 0;
  public static final int attrSet130Index9 = 9;
  public static final int attrSet133Index17 = 17;
  public static final int attrSet133Index71 = 71;
  public static final int attrSet20Index19 = 19;
  public static final int attrSet30Index8 = 8;
  public static final int attrSet75Index8 = 8;
  public static final int attrSet100Index14 = 14;
  public static final int attrSet130Index10 = 10;
  public static final int attrSet133Index18 = 18;
  public static final int attrSet133Index72 = 72;
  public static final int attrSet20Index20 = 20;
  public static final int attrSet30Index9 = 9;
  public static final int attrSet75Index9 = 9;
  /**
   * attrSet83 is {2130968743, 2130970057}. Both values also occur in attrSet80, at positions 5 and
   * 10, so attrSet83Index1 and attrSet80Index10 name the same number in two tables.
   */
  public static final int attrSet83Index0 = 0;
  public static final int attrSet100Index15 = 15;
  public static final int attrSet130Index11 = 11;
  public static final int attrSet133Index19 = 19;
  /**
   * 73 is the last valid subscript of the 74-entry attrSet133, reaching 2130969833. A subscript of
   * 74 or more on this table would throw ArrayIndexOutOfBoundsException.
   */
  public static final int attrSet133Index73 = 73;
  public static final int attrSet20Index21 = 21;
  public static final int attrSet30Index10 = 10;
  public static final int attrSet75Index10 = 10;
  public static final int attrSet83Index1 = 1;
  public static final int attrSet130Index12 = 12;
  public static final int attrSet133Index20 = 20;
  public static final int attrSet20Index22 = 22;
  public static final int attrSet30Index11 = 11;
  public static final int attrSet75Index11 = 11;
  /**
   * attrSet116 has ten rising entries from 2130968941 to 2130968951, skipping 2130968946.
   * Constants Index0 to Index9 name every one of them.
   */
  public static final int attrSet116Index0 = 0;
  public static final int attrSet130Index13 = 13;
  public static final int attrSet133Index21 = 21;
  /**
   * attrSet134[0] is 16842804, which is also the first element of attrSet17, attrSet18, attrSet30,
   * attrSet87, attrSet114, attrSet115 and attrSet136. A lookup by value alone therefore cannot
   * tell which table it came from.
   */
  public static final int attrSet134Index0 = 0;
  public static final int attrSet20Index23 = 23;
  public static final int attrSet30Index12 = 12;
  public static final int attrSet75Index12 = 12;
  /**
   * attrSet84 is exactly {2130969734, 2130969742}. The same adjacent pair occurs at positions 8
   * and 9 of attrSet121, 37 and 38 of attrSet30, 21 and 22 of attrSet24, 29 and 30 of attrSet102
   * and 62 and 63 of attrSet133.
   */
  public static final int attrSet84Index0 = 0;
  /**
   * attrSet102[1] is 16842964. No constant names attrSet102 position 0, which holds 16842931, the
   * same value that is the sole element of attrSet2.
   */
  public static final int attrSet102Index1 = 1;
  public static final int attrSet116Index1 = 1;
  public static final int attrSet130Index14 = 14;
  public static final int attrSet133Index22 = 22;
  public static final int attrSet134Index1 = 1;
  public static final int attrSet20Index24 = 24;
  public static final int attrSet30Index13 = 13;
  /**
   * attrSet49 is {2130968693, 2130968694}, and attrSet51 holds only 2130968693. So attrSet49Index0
   * and attrSet51Index0 both give 0 and both reach that value.
   */
  public static final int attrSet49Index0 = 0;
  public static final int attrSet75Index13 = 13;
  public static final int attrSet84Index1 = 1;
  public static final int attrSet102Index2 = 2;
  public static final int attrSet116Index2 = 2;
  public static final int attrSet130Index15 = 15;
  public static final int attrSet133Index23 = 23;
  public static final int attrSet134Index2 = 2;
  public static final int attrSet20Index25 = 25;
  public static final int attrSet30Index14 = 14;
  public static final int attrSet49Index1 = 1;
  public static final int attrSet75Index14 = 14;
  public static final int attrSet102Index3 = 3;
  public static final int attrSet116Index3 = 3;
  public static final int attrSet130Index16 = 16;
  public static final int attrSet133Index24 = 24;
  public static final int attrSet20Index26 = 26;
  public static final int attrSet30Index15 = 15;
  public static final int attrSet75Index15 = 15;
  public static final int attrSet102Index4 = 4;
  public static final int attrSet116Index4 = 4;
  public static final int attrSet130Index17 = 17;
  public static final int attrSet133Index25 = 25;
  public static final int attrSet30Index16 = 16;
  public static final int attrSet75Index16 = 16;
  /**
   * attrSet86 and attrSet87 differ only at position 0 (16843958 versus 16842804). Their Index1 and
   * Index2 constants reach the same values, 16844159 and 2130969396, in either table.
   */
  public static final int attrSet86Index0 = 0;
  public static final int attrSet102Index5 = 5;
  public static final int attrSet116Index5 = 5;
  public static final int attrSet130Index18 = 18;
  public static final int attrSet133Index26 = 26;
  public static final int attrSet30Index17 = 17;
  public static final int attrSet51Index0 = 0;
  /**
   * attrSet75Index19 reaches 2130969817. Constants 19, 20 and 21 cover the last three entries of
   * attrSet75, the last being 2130970002.
   */
  public static final int attrSet75Index19 = 19;
  public static final int attrSet86Index1 = 1;
  public static final int attrSet102Index6 = 6;
  public static final int attrSet116Index6 = 6;
  public static final int attrSet130Index19 = 19;
  public static final int attrSet133Index27 = 27;
  public static final int attrSet30Index18 = 18;
  public static final int attrSet75Index20 = 20;
  public static final int attrSet86Index2 = 2;
  public static final int attrSet102Index7 = 7;
  public static final int attrSet116Index7 = 7;
  public static final int attrSet130Index20 = 20;
  public static final int attrSet133Index28 = 28;
  /**
   * attrSet23 has five entries, and only positions 0 to 2 have constants. attrSet23[0] is
   * 16843072, and positions 3 and 4 hold the pair 2130969734 and 2130969742.
   */
  public static final int attrSet23Index0 = 0;
  public static final int attrSet30Index19 = 19;
  public static final int attrSet75Index21 = 21;
  public static final int attrSet102Index8 = 8;
  public static final int attrSet116Index8 = 8;
  public static final int attrSet130Index21 = 21;
  public static final int attrSet133Index29 = 29;
  /**
   * attrSet11 has nine entries, and constants Index0 to Index8 name them all. attrSet11[0] is
   * 16842964 and attrSet11[3] is 2130969040, the sole element of attrSet47.
   */
  public static final int attrSet11Index0 = 0;
  public static final int attrSet23Index1 = 1;
  public static final int attrSet30Index20 = 20;
  public static final int attrSet87Index0 = 0;
  public static final int attrSet102Index9 = 9;
  public static final int attrSet116Index9 = 9;
  public static final int attrSet130Index22 = 22;
  public static final int attrSet133Index30 = 30;
  public static final int attrSet11Index1 = 1;
  public static final int attrSet23Index2 = 2;
  public static final int attrSet30Index21 = 21;
  /**
   * attrSet76 holds four values, and all four are named: attrSet76[0] is 16842766, followed by
   * 2130968779, 2130969731 and 2130969769.
   */
  public static final int attrSet76Index0 = 0;
  public static final int attrSet87Index1 = 1;
  public static final int attrSet102Index10 = 10;
  public static final int attrSet130Index23 = 23;
  public static final int attrSet133Index31 = 31;
  public static final int attrSet11Index2 = 2;
  public static final int attrSet30Index22 = 22;
  /**
   * attrSet55 is {16843017, 16843264, 2130969173}, and constants Index0 to Index2 cover it
   * entirely.
   */
  public static final int attrSet55Index0 = 0;
  public static final int attrSet76Index1 = 1;
  public static final int attrSet87Index2 = 2;
  public static final int attrSet102Index11 = 11;
  public static final int attrSet130Index24 = 24;
  public static final int attrSet133Index32 = 32;
  public static final int attrSet11Index3 = 3;
  /**
   * attrSet24[0] is 16843039. Constants for attrSet24 cover 0 to 21 and then 23, so position 22
   * (2130969742) has no name.
   */
  public static final int attrSet24Index0 = 0;
  public static final int attrSet30Index23 = 23;
  public static final int attrSet55Index1 = 1;
  public static final int attrSet76Index2 = 2;
  public static final int attrSet102Index12 = 12;
  /**
   * attrSet118 starts with the same three values as attrSet24, so attrSet118Index2 and
   * attrSet24Index2 both reach 16843840. attrSet118 has constants only for positions 2 to 6, with
   * 6 holding 2130969734.
   */
  public static final int attrSet118Index2 = 2;
  public static final int attrSet130Index25 = 25;
  public static final int attrSet133Index33 = 33;
  public static final int attrSet11Index4 = 4;
  public static final int attrSet24Index1 = 1;
  public static final int attrSet30Index24 = 24;
  public static final int attrSet55Index2 = 2;
  public static final int attrSet76Index3 = 3;
  public static final int attrSet102Index13 = 13;
  public static final int attrSet118Index3 = 3;
  public static final int attrSet130Index26 = 26;
  public static final int attrSet133Index34 = 34;
  public static final int attrSet11Index5 = 5;
  public static final int attrSet24Index2 = 2;
  public static final int attrSet30Index25 = 25;
  /**
   * attrSet89 has five entries, 2130969420 to 2130969982. Constants Index0 to Index4 cover them
   * all.
   */
  public static final int attrSet89Index0 = 0;
  public static final int attrSet102Index14 = 14;
  public static final int attrSet118Index4 = 4;
  public static final int attrSet133Index35 = 35;
  public static final int attrSet11Index6 = 6;
  public static final int attrSet24Index3 = 3;
  public static final int attrSet30Index26 = 26;
  /**
   * attrSet77[1] is 2130968670. attrSet77 has 11 entries and named positions 1 to 5 and 7 to 10,
   * so position 0 (16843277) and position 6 (2130969590) have no constants.
   */
  public static final int attrSet77Index1 = 1;
  public static final int attrSet89Index1 = 1;
  public static final int attrSet102Index15 = 15;
  public static final int attrSet118Index5 = 5;
  /**
   * attrSet131[0] is 16842901. The first ten attrSet131 positions, 0 to 9, all have constants,
   * declared across widely separated lines.
   */
  public static final int attrSet131Index0 = 0;
  public static final int attrSet133Index36 = 36;
  public static final int attrSet11Index7 = 7;
  public static final int attrSet24Index4 = 4;
  public static final int attrSet30Index27 = 27;
  public static final int attrSet77Index2 = 2;
  public static final int attrSet89Index2 = 2;
  public static final int attrSet102Index16 = 16;
  public static final int attrSet118Index6 = 6;
  public static final int attrSet131Index1 = 1;
  public static final int attrSet133Index37 = 37;
  public static final int attrSet11Index8 = 8;
  public static final int attrSet24Index5 = 5;
  public static final int attrSet30Index28 = 28;
  public static final int attrSet77Index3 = 3;
  public static final int attrSet89Index3 = 3;
  public static final int attrSet102Index17 = 17;
  public static final int attrSet131Index2 = 2;
  public static final int attrSet133Index38 = 38;
  public static final int attrSet24Index6 = 6;
  public static final int attrSet30Index29 = 29;
  public static final int attrSet77Index4 = 4;
  public static final int attrSet89Index4 = 4;
  public static final int attrSet102Index18 = 18;
  public static final int attrSet131Index3 = 3;
  public static final int attrSet133Index39 = 39;
  public static final int attrSet24Index7 = 7;
  public static final int attrSet30Index30 = 30;
  public static final int attrSet77Index5 = 5;
  public static final int attrSet102Index19 = 19;
  public static final int attrSet131Index4 = 4;
  public static final int attrSet133Index40 = 40;
  /**
   * attrSet13 is {2130969386, 2130969387, 2130969388}, three consecutive values, and constants
   * Index0 to Index2 name all of them.
   */
  public static final int attrSet13Index0 = 0;
  public static final int attrSet24Index8 = 8;
  public static final int attrSet30Index31 = 31;
  public static final int attrSet77Index7 = 7;
  public static final int attrSet102Index20 = 20;
  /**
   * attrSet121[0] is 16843039. attrSet121 has ten entries and constants for every position, Index0
   * to Index9.
   */
  public static final int attrSet121Index0 = 0;
  public static final int attrSet131Index5 = 5;
  public static final int attrSet133Index41 = 41;
  public static final int attrSet13Index1 = 1;
  public static final int attrSet24Index9 = 9;
  public static final int attrSet30Index32 = 32;
  public static final int attrSet77Index8 = 8;
  public static final int attrSet102Index21 = 21;
  public static final int attrSet121Index1 = 1;
  public static final int attrSet131Index6 = 6;
  public static final int attrSet133Index42 = 42;
  public static final int attrSet13Index2 = 2;
  public static final int attrSet24Index10 = 10;
  public static final int attrSet30Index33 = 33;
  public static final int attrSet77Index9 = 9;
  public static final int attrSet102Index22 = 22;
  public static final int attrSet121Index2 = 2;
  public static final int attrSet131Index7 = 7;
  public static final int attrSet133Index43 = 43;
  public static final int attrSet24Index11 = 11;
  public static final int attrSet30Index34 = 34;
  public static final int attrSet77Index10 = 10;
  public static final int attrSet102Index23 = 23;
  public static final int attrSet121Index3 = 3;
  public static final int attrSet131Index8 = 8;
  /**
   * attrSet133[44] is 2130969199. This is the last constant line, and the tables follow. A new
   * constant must use a subscript below the length of its table, for attrSet133 that is 74.
   */
  public static final int attrSet133Index44 = 44;

  /**
   * Each table is a separate final array reference shared by all readers. 29 rising values,
   * 2130968661 to 2130969996, and no constant in this class names a position in it. For example,
   * attrSet1[12] is 2130969040.
   */
  public static final int[] attrSet1 = new int[] { 2130968661, 2130968668, 2130968669, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968969, 2130969000, 2130969001, 2130969040, 2130969197, 2130969205, 2130969211, 2130969212, 2130969216, 2130969236, 2130969265, 2130969419, 2130969584, 2130969651, 2130969672, 2130969673, 2130969826, 2130969830, 2130969981, 2130969996 };
  /**
   * The sole element 16842931 is also position 0 of attrSet44, attrSet69 and attrSet102.
   */
  public static final int[] attrSet2 = new int[] { 16842931 };
  public static final int[] attrSet3 = new int[] { 16843071 };
  /**
   * A zero-length table: attrSet4.length is 0, a for-each loop over it runs no iterations, and any
   * subscript throws ArrayIndexOutOfBoundsException. No constant refers to it.
   */
  public static final int[] attrSet4 = new int[] {  };
  public static final int[] attrSet5 = new int[] { 2130968661, 2130968668, 2130968835, 2130969197, 2130969830, 2130969996 };
  public static final int[] attrSet6 = new int[] { 2130969073, 2130969243 };
  public static final int[] attrSet7 = new int[] { 16842994, 2130968736, 2130968739, 2130969407, 2130969408, 2130969579, 2130969758, 2130969766 };
  /**
   * Holds the same six values in the same order as attrSet124 but is a distinct array object.
   * attrSet8 == attrSet124 is false, while Arrays.equals(attrSet8, attrSet124) is true.
   */
  public static final int[] attrSet8 = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
  public static final int[] attrSet9 = new int[] { 16842960, 16843161 };
  public static final int[] attrSet10 = new int[] { 16843161, 16843849, 16843850, 16843851 };
  public static final int[] attrSet11 = new int[] { 16842964, 16843919, 16844096, 2130969040, 2130969074, 2130969391, 2130969392, 2130969393, 2130969815 };
  public static final int[] attrSet12 = new int[] { 2130969806, 2130969807, 2130969811, 2130969812 };
  public static final int[] attrSet13 = new int[] { 2130969386, 2130969387, 2130969388 };
  /**
   * Like attrSet4, a zero-length table. Its length is 0 and every subscript on it fails.
   */
  public static final int[] attrSet14 = new int[] {  };
  public static final int[] attrSet15 = new int[] { 16843033, 2130969793, 2130969978, 2130969979 };
  public static final int[] attrSet16 = new int[] { 16843074, 2130969972, 2130969973, 2130969974 };
  public static final int[] attrSet17 = new int[] { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
  public static final int[] attrSet18 = new int[] { 16842804, 2130968654, 2130968655, 2130968656, 2130968657, 2130968658, 2130969017, 2130969018, 2130969019, 2130969020, 2130969022, 2130969023, 2130969024, 2130969025, 2130969044, 2130969114, 2130969153, 2130969163, 2130969294, 2130969396, 2130969883, 2130969940 };
  public static final int[] attrSet19 = new int[] { 16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968617, 2130968624, 2130968625, 2130968626, 2130968627, 2130968652, 2130968709, 2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968741, 2130968742, 2130968778, 2130968789, 2130968849, 2130968850, 2130968851, 2130968853, 2130968854, 2130968855, 2130968856, 2130968881, 2130968883, 2130968905, 2130968938, 2130968991, 2130968996, 2130968997, 2130969003, 2130969008, 2130969030, 2130969032, 2130969036, 2130969037, 2130969039, 2130969211, 2130969230, 2130969403, 2130969404, 2130969405, 2130969406, 2130969409, 2130969410, 2130969411, 2130969412, 2130969413, 2130969414, 2130969415, 2130969416, 2130969417, 2130969621, 2130969622, 2130969623, 2130969650, 2130969652, 2130969682, 2130969685, 2130969686, 2130969687, 2130969719, 2130969724, 2130969727, 2130969728, 2130969780, 2130969781, 2130969842, 2130969907, 2130969909, 2130969910, 2130969911, 2130969913, 2130969914, 2130969915, 2130969916, 2130969928, 2130969929, 2130970004, 2130970005, 2130970007, 2130970008, 2130970064, 2130970085, 2130970086, 2130970087, 2130970088, 2130970089, 2130970090, 2130970091, 2130970092, 2130970093, 2130970094 };
  /**
   * The table addressed by attrSet20Index0 to attrSet20Index26. Its 27 values rise from 2130968650
   * to 2130970063, with a gap between 2130968688 at position 17 and 2130969213 at position 18.
   */
  public static final int[] attrSet20 = new int[] { 2130968650, 2130968662, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130969213, 2130969214, 2130969293, 2130969484, 2130969488, 2130969592, 2130969594, 2130970062, 2130970063 };
  public static final int[] attrSet21 = new int[] { 16843065, 2130969202, 2130969237, 2130969242, 2130969517, 2130969748, 2130969750, 2130970017, 2130970020, 2130970027 };
  public static final int[] attrSet22 = new int[] { 2130968622, 2130968670, 2130969040, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969206, 2130969511, 2130969583, 2130969612, 2130969614, 2130969615, 2130969697 };
  public static final int[] attrSet23 = new int[] { 16843072, 2130968913, 2130969259, 2130969734, 2130969742 };
  /**
   * The values rise, so Arrays.binarySearch(attrSet24, 2130968704) returns 12, matching
   * attrSet24Index12. That check only works while the ascending order is kept.
   */
  public static final int[] attrSet24 = new int[] { 16843039, 16843040, 16843840, 2130968670, 2130968695, 2130968696, 2130968697, 2130968698, 2130968699, 2130968701, 2130968702, 2130968703, 2130968704, 2130969178, 2130969429, 2130969430, 2130969431, 2130969612, 2130969614, 2130969615, 2130969619, 2130969734, 2130969742, 2130969747 };
  public static final int[] attrSet25 = new int[] { 2130968632 };
  public static final int[] attrSet26 = new int[] { 2130969681, 2130969745 };
  public static final int[] attrSet27 = new int[] { 16843071, 16843072, 2130968752, 2130968753, 2130968754, 2130968756, 2130968757, 2130968758, 2130968929, 2130968930, 2130968932, 2130968933, 2130968935 };
  public static final int[] attrSet28 = new int[] { 2130968760, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765, 2130968766, 2130968767, 2130968768, 2130968769, 2130968770 };
  public static final int[] attrSet29 = new int[] { 16843016, 2130968775, 2130968776, 2130968777 };
  /**
   * 42 entries. The first seven are below 2130968781 and the rest from position 7 on are
   * 2130968781 or above, and the constants name every position except 2 and 38.
   */
  public static final int[] attrSet30 = new int[] { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968781, 2130968782, 2130968786, 2130968787, 2130968790, 2130968791, 2130968792, 2130968794, 2130968795, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968805, 2130968806, 2130968807, 2130968809, 2130968828, 2130968829, 2130968830, 2130968831, 2130968832, 2130968833, 2130968834, 2130969058, 2130969203, 2130969217, 2130969222, 2130969703, 2130969734, 2130969742, 2130969754, 2130969930, 2130969946 };
  public static final int[] attrSet31 = new int[] { 2130968780, 2130968801, 2130968802, 2130968803, 2130969731, 2130969767, 2130969769 };
  public static final int[] attrSet32 = new int[] { 2130969238, 2130969240, 2130969241 };
  public static final int[] attrSet33 = new int[] { 2130968824, 2130968827 };
  public static final int[] attrSet34 = new int[] { 2130968825, 2130969462, 2130969732 };
  public static final int[] attrSet35 = new int[] { 2130968839, 2130968840, 2130968841, 2130968936, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969093, 2130969171, 2130969487, 2130969713, 2130969715, 2130969816, 2130969981, 2130969983, 2130969984, 2130969992, 2130969995, 2130970003 };
  public static final int[] attrSet36 = new int[] { 2130969309, 2130969310 };
  public static final int[] attrSet37 = new int[] { 16843173, 16843551, 16844359, 2130968633, 2130969289 };
  public static final int[] attrSet38 = new int[] { 16843015, 2130968733, 2130968743, 2130968744 };
  public static final int[] attrSet39 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968638, 2130968641, 2130968690, 2130968691, 2130968692, 2130968773, 2130968918, 2130968919, 2130969016, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969193, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969374, 2130969390, 2130969567, 2130969568, 2130969629, 2130969637, 2130969643, 2130969676, 2130969677, 2130969678, 2130970031, 2130970033, 2130970035, 2130970069 };
  public static final int[] attrSet40 = new int[] { 16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968690, 2130968691, 2130968692, 2130968773, 2130968814, 2130968815, 2130968816, 2130968817, 2130968818, 2130968915, 2130968918, 2130968919, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969193, 2130969302, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969374, 2130969382, 2130969390 };
  public static final int[] attrSet41 = new int[] { 2130968921, 2130969642 };
  public static final int[] attrSet42 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968638, 2130968641, 2130968690, 2130968691, 2130968692, 2130968773, 2130968914, 2130968918, 2130968919, 2130968989, 2130969016, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969193, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969356, 2130969357, 2130969358, 2130969359, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969374, 2130969390, 2130969567, 2130969568, 2130969629, 2130969637, 2130969643, 2130969678, 2130969804, 2130970033, 2130970035 };
  public static final int[] attrSet43 = new int[] { 2130969288, 2130969814 };
  public static final int[] attrSet44 = new int[] { 16842931, 2130969305, 2130969306, 2130969308, 2130969360, 2130969372, 2130969373 };
  public static final int[] attrSet45 = new int[] { 2130968649, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968968, 2130968970, 2130968971, 2130968972, 2130969513 };
  public static final int[] attrSet46 = new int[] { 2130968647, 2130968648, 2130968689, 2130968848, 2130969021, 2130969176, 2130969779, 2130969952 };
  /**
   * A one-element table holding 2130969040, a value that also appears at position 12 of attrSet1,
   * position 3 of attrSet11 and position 6 of attrSet121.
   */
  public static final int[] attrSet47 = new int[] { 2130969040 };
  public static final int[] attrSet48 = new int[] { 2130968838, 2130969040, 2130969084, 2130969085, 2130969203, 2130969754, 2130969759 };
  public static final int[] attrSet49 = new int[] { 2130968693, 2130968694 };
  public static final int[] attrSet50 = new int[] { 16842766, 2130968670, 2130968671, 2130968708, 2130969040, 2130969058, 2130969101, 2130969102, 2130969203, 2130969215, 2130969486, 2130969669, 2130969703, 2130969734, 2130969742, 2130969754, 2130970054 };
  public static final int[] attrSet51 = new int[] { 2130968693 };
  public static final int[] attrSet52 = new int[] { 2130969276, 2130969400 };
  public static final int[] attrSet53 = new int[] { 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161 };
  public static final int[] attrSet54 = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969152, 2130969162, 2130969163, 2130969164, 2130970040 };
  public static final int[] attrSet55 = new int[] { 16843017, 16843264, 2130969173 };
  public static final int[] attrSet56 = new int[] { 16842755, 16842960, 16842961 };
  /**
   * The same as attrSet56 with its middle value removed. Subscript 1 gives 16842960 on attrSet56
   * but 16842961 here, so a subscript from one of these tables cannot be reused on the other.
   */
  public static final int[] attrSet57 = new int[] { 16842755, 16842961 };
  public static final int[] attrSet58 = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
  public static final int[] attrSet59 = new int[] { 16843173, 16844052 };
  public static final int[] attrSet60 = new int[] { 2130968635, 2130968705, 2130968727, 2130968937, 2130968958, 2130969231, 2130969232, 2130969233, 2130969234, 2130969610, 2130969705, 2130969706, 2130969710, 2130970077 };
  public static final int[] attrSet61 = new int[] { 2130969429, 2130969430, 2130969431, 2130969612, 2130969614, 2130969615, 2130969617, 2130969619 };
  public static final int[] attrSet62 = new int[] { 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968962, 2130969175, 2130969567, 2130969569, 2130970031, 2130970033, 2130970035 };
  public static final int[] attrSet63 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968962, 2130969175, 2130969567, 2130969569, 2130970033, 2130970035, 2130970079, 2130970080, 2130970081, 2130970082, 2130970083 };
  public static final int[] attrSet64 = new int[] { 2130968962, 2130969016, 2130969175, 2130969286, 2130969569, 2130969629, 2130969631, 2130969632, 2130969633, 2130969634, 2130969770, 2130970033 };
  public static final int[] attrSet65 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968962, 2130969175, 2130969567, 2130969569, 2130970033, 2130970035, 2130970078, 2130970079, 2130970080, 2130970081, 2130970082 };
  public static final int[] attrSet66 = new int[] { 2130969175, 2130969569, 2130969570, 2130969571, 2130969595, 2130969597, 2130969598, 2130970037, 2130970038, 2130970039, 2130970066, 2130970067, 2130970068 };
  public static final int[] attrSet67 = new int[] { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968690, 2130968691, 2130968692, 2130968773, 2130968918, 2130968919, 2130969193, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969374, 2130969390, 2130969485, 2130969490, 2130969516, 2130969520 };
  public static final int[] attrSet68 = new int[] { 16842927, 16842948, 16843046, 16843047, 16843048, 2130969001, 2130969006, 2130969492, 2130969751 };
  public static final int[] attrSet69 = new int[] { 16842931, 16842996, 16842997, 16843137 };
  public static final int[] attrSet70 = new int[] { 2130969235, 2130969239, 2130970026 };
  public static final int[] attrSet71 = new int[] { 16843436, 16843437 };
  public static final int[] attrSet72 = new int[] { 2130968663, 2130968664, 2130968665, 2130968666, 2130968670 };
  public static final int[] attrSet73 = new int[] { 2130969434, 2130969435, 2130969436, 2130969437, 2130969438, 2130969439 };
  public static final int[] attrSet74 = new int[] { 16843296, 16843916, 2130969029, 2130969762, 2130969763, 2130969764, 2130969765 };
  public static final int[] attrSet75 = new int[] { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968670, 2130968671, 2130968946, 2130969040, 2130969216, 2130969218, 2130969219, 2130969220, 2130969223, 2130969224, 2130969703, 2130969734, 2130969742, 2130969817, 2130969818, 2130970002 };
  public static final int[] attrSet76 = new int[] { 16842766, 2130968779, 2130969731, 2130969769 };
  public static final int[] attrSet77 = new int[] { 16843277, 2130968670, 2130968975, 2130968976, 2130968977, 2130968978, 2130969590, 2130969684, 2130970099, 2130970100, 2130970101 };
  public static final int[] attrSet78 = new int[] { 16843191, 16843192, 16843193, 16843194, 2130969257, 2130969269, 2130969270, 2130969277, 2130969278, 2130969283 };
  public static final int[] attrSet79 = new int[] { 16843237, 2130968755, 2130968781, 2130968783, 2130968784, 2130968785, 2130968786, 2130969703, 2130969734, 2130969742, 2130969808, 2130969817, 2130969818 };
  public static final int[] attrSet80 = new int[] { 16843015, 2130968733, 2130968735, 2130968737, 2130968738, 2130968743, 2130968771, 2130968788, 2130969062, 2130969069, 2130970057 };
  public static final int[] attrSet81 = new int[] { 2130969809, 2130969810 };
  public static final int[] attrSet82 = new int[] { 2130969002, 2130969004, 2130969005, 2130969007, 2130969295 };
  public static final int[] attrSet83 = new int[] { 2130968743, 2130970057 };
  public static final int[] attrSet84 = new int[] { 2130969734, 2130969742 };
  public static final int[] attrSet85 = new int[] { 2130969956, 2130969957, 2130969958, 2130969959, 2130970021, 2130970022, 2130970023 };
  public static final int[] attrSet86 = new int[] { 16843958, 16844159, 2130969396 };
  public static final int[] attrSet87 = new int[] { 16842804, 16844159, 2130969396 };
  public static final int[] attrSet88 = new int[] { 2130968670, 2130968826, 2130969287 };
  public static final int[] attrSet89 = new int[] { 2130969420, 2130969423, 2130969583, 2130969827, 2130969982 };
  public static final int[] attrSet90 = new int[] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
  public static final int[] attrSet91 = new int[] { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968634, 2130968922, 2130969223, 2130969224, 2130969593, 2130969749, 2130970010 };
  public static final int[] attrSet92 = new int[] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969668, 2130969820 };
  public static final int[] attrSet93 = new int[] { 2130969521, 2130969522, 2130969523, 2130969524, 2130969525, 2130969526 };
  public static final int[] attrSet94 = new int[] { 2130968638, 2130968641, 2130969016, 2130969566, 2130969568, 2130969629, 2130969676, 2130969677, 2130969678, 2130970033 };
  public static final int[] attrSet95 = new int[] { 2130969596, 2130969599 };
  public static final int[] attrSet96 = new int[] { 2130968644, 2130968959, 2130969302, 2130969527, 2130969567, 2130969755 };
  public static final int[] attrSet97 = new int[] { 2130968979, 2130969303 };
  public static final int[] attrSet98 = new int[] { 2130969878, 2130969879, 2130969880 };
  public static final int[] attrSet99 = new int[] { 16843093, 16843097, 16843173, 2130969428, 2130969734 };
  /**
   * The table for attrSet100Index0 to attrSet100Index15. Position 1 holds 2130968670, and position
   * 13 holds 2130969283, which attrSet78 and attrSet102 also contain.
   */
  public static final int[] attrSet100 = new int[] { 2130968615, 2130968670, 2130969040, 2130969255, 2130969256, 2130969261, 2130969262, 2130969266, 2130969267, 2130969268, 2130969280, 2130969281, 2130969282, 2130969283, 2130969292, 2130969510 };
  public static final int[] attrSet101 = new int[] { 2130969196, 2130969264, 2130969512, 2130969612, 2130969617, 2130969619, 2130969734, 2130969742 };
  /**
   * 36 rising values. Position 0 has no constant, and positions 1 to 28 and 31 to 35 do, so
   * 2130969734 and 2130969742 at 29 and 30 are reached only by literal subscripts.
   */
  public static final int[] attrSet102 = new int[] { 16842931, 16842964, 16842973, 16843039, 2130968711, 2130969004, 2130969005, 2130969027, 2130969040, 2130969196, 2130969256, 2130969258, 2130969260, 2130969261, 2130969262, 2130969263, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969279, 2130969281, 2130969283, 2130969284, 2130969510, 2130969734, 2130969742, 2130969821, 2130969822, 2130969823, 2130969824, 2130970011 };
  public static final int[] attrSet103 = new int[] { 2130968821, 2130969876 };
  public static final int[] attrSet104 = new int[] { 2130968651, 2130969009, 2130969010, 2130969011, 2130969394, 2130969481, 2130969489, 2130969572, 2130969588, 2130969601, 2130969704, 2130969788, 2130969789, 2130969790, 2130969791, 2130969792, 2130970013, 2130970014, 2130970015 };
  public static final int[] attrSet105 = new int[] { 16843126, 16843465, 2130969609 };
  /**
   * A one-element table, 2130969805, with no constant in this class.
   */
  public static final int[] attrSet106 = new int[] { 2130969805 };
  public static final int[] attrSet107 = new int[] { 16842972, 16843551, 2130969348, 2130969567, 2130970069 };
  public static final int[] attrSet108 = new int[] { 2130969462 };
  public static final int[] attrSet109 = new int[] { 2130969518, 2130970061 };
  public static final int[] attrSet110 = new int[] { 2130969611, 2130969618 };
  public static final int[] attrSet111 = new int[] { 16842948, 16842987, 16842993, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969304, 2130969702, 2130969778, 2130969794 };
  public static final int[] attrSet112 = new int[] { 2130969249 };
  public static final int[] attrSet113 = new int[] { 2130968700 };
  public static final int[] attrSet114 = new int[] { 16842804, 16843087, 16843088, 2130968670, 2130968980, 2130968983, 2130969040, 2130969172, 2130969204, 2130969583, 2130969817, 2130969818, 2130969980 };
  public static final int[] attrSet115 = new int[] { 16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968639, 2130968640, 2130968653, 2130968660, 2130968670, 2130968828, 2130968912, 2130968982, 2130969180, 2130969196, 2130969204, 2130969225, 2130969301, 2130969679, 2130969680, 2130969716, 2130969717, 2130969718, 2130969825, 2130969834, 2130970056, 2130970070 };
  public static final int[] attrSet116 = new int[] { 2130968941, 2130968942, 2130968943, 2130968944, 2130968945, 2130968947, 2130968948, 2130968949, 2130968950, 2130968951 };
  public static final int[] attrSet117 = new int[] { 2130968929, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130969734, 2130969742, 2130969817, 2130969818 };
  public static final int[] attrSet118 = new int[] { 16843039, 16843040, 16843840, 2130968670, 2130968695, 2130968940, 2130969734, 2130969742 };
  public static final int[] attrSet119 = new int[] { 16842766, 16842788, 16843078, 16843486, 16843487, 2130969194, 2130969195, 2130969290, 2130969291, 2130969519, 2130969953, 2130969954, 2130969955, 2130969960, 2130969961, 2130969962, 2130969966, 2130969967, 2130969969, 2130969970, 2130969971, 2130969975, 2130969976, 2130969977, 2130970017, 2130970018, 2130970019, 2130970024, 2130970025, 2130970026 };
  public static final int[] attrSet120 = new int[] { 2130969773, 2130969774, 2130969775 };
  /**
   * Ten entries, every one named by attrSet121Index0 to attrSet121Index9. The last two are the
   * 2130969734 and 2130969742 pair that also forms attrSet84.
   */
  public static final int[] attrSet121 = new int[] { 16843039, 2130968613, 2130968642, 2130968667, 2130968670, 2130968671, 2130969040, 2130969482, 2130969734, 2130969742 };
  public static final int[] attrSet122 = new int[] { 16842930, 16843126, 16843131, 16843362, 2130969651 };
  public static final int[] attrSet123 = new int[] { 16842960, 2130968920 };
  /**
   * Equal element by element to attrSet8 but a separate array, so a write through one reference
   * would not change the other.
   */
  public static final int[] attrSet124 = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
  /**
   * The single value 16843161 also appears as attrSet9[1] and attrSet10[0].
   */
  public static final int[] attrSet125 = new int[] { 16843161 };
  public static final int[] attrSet126 = new int[] { 2130968984 };
  public static final int[] attrSet127 = new int[] { 16843044, 16843045, 16843074, 2130969757, 2130969787, 2130969838, 2130969839, 2130969843, 2130969963, 2130969964, 2130969965, 2130970016, 2130970028, 2130970029 };
  /**
   * The single value 2130970057 also closes attrSet80 at position 10 and attrSet83 at position 1.
   */
  public static final int[] attrSet128 = new int[] { 2130970057 };
  public static final int[] attrSet129 = new int[] { 16842754, 16842994, 16843087 };
  /**
   * 27 rising values, each position named by attrSet130Index0 to attrSet130Index26. Values such as
   * 2130969848 and 2130969869 are not in the table, so positions do not follow value minus first
   * value.
   */
  public static final int[] attrSet130 = new int[] { 2130969846, 2130969847, 2130969849, 2130969850, 2130969851, 2130969852, 2130969853, 2130969854, 2130969855, 2130969856, 2130969857, 2130969858, 2130969859, 2130969860, 2130969861, 2130969862, 2130969863, 2130969864, 2130969865, 2130969866, 2130969867, 2130969868, 2130969870, 2130969871, 2130969873, 2130969874, 2130969875 };
  /**
   * 16 rising values, with positions 0 to 10, 12 and 14 named. Element 12, 2130969153, also
   * appears at position 18 of attrSet18.
   */
  public static final int[] attrSet131 = new int[] { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969153, 2130969163, 2130969883, 2130969940 };
  public static final int[] attrSet132 = new int[] { 2130969935 };
  /**
   * 74 values, the widest table that has constants here. Index0 is 16842766 and Index73 is
   * 2130969833, and every position except 62 and 63 has a constant.
   */
  public static final int[] attrSet133 = new int[] { 16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968716, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968952, 2130968953, 2130968954, 2130968955, 2130968956, 2130968957, 2130968960, 2130968961, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969070, 2130969071, 2130969075, 2130969198, 2130969199, 2130969200, 2130969201, 2130969207, 2130969208, 2130969209, 2130969210, 2130969624, 2130969625, 2130969626, 2130969627, 2130969628, 2130969639, 2130969640, 2130969641, 2130969665, 2130969666, 2130969667, 2130969734, 2130969742, 2130969797, 2130969798, 2130969799, 2130969800, 2130969801, 2130969802, 2130969803, 2130969831, 2130969832, 2130969833 };
  public static final int[] attrSet134 = new int[] { 16842804, 2130969056, 2130969057 };
  public static final int[] attrSet135 = new int[] { 16842927, 16843072, 2130968734, 2130968836, 2130968837, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130969419, 2130969422, 2130969483, 2130969510, 2130969581, 2130969582, 2130969651, 2130969826, 2130969828, 2130969829, 2130969981, 2130969985, 2130969986, 2130969987, 2130969988, 2130969989, 2130969990, 2130969993, 2130969994 };
  /**
   * Nine entries, starting with 16842804 as several other tables do, and ending with 2130969753.
   * No constant names any position in it.
   */
  public static final int[] attrSet136 = new int[] { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968670, 2130969753 };
  public static final int[] attrSet137 = new int[] { 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130970031 };
  public static final int[] attrSet138 = new int[] { 16842960, 2130968659, 2130968916, 2130968917, 2130969034, 2130969303, 2130969564, 2130969629, 2130969795, 2130970032, 2130970034 };
  public static final int[] attrSet139 = new int[] { 2130968920, 2130969693, 2130969694, 2130969695, 2130969696 };
  public static final int[] attrSet140 = new int[] { 16842752, 16842970, 2130969613, 2130969616, 2130969951 };
  public static final int[] attrSet141 = new int[] { 16842964, 2130968670, 2130968671 };
  /**
   * A one-element table, 16842948, which is the same first value found in attrSet39, attrSet40,
   * attrSet67 and attrSet111.
   */
  public static final int[] attrSet142 = new int[] { 16842948 };
  /**
   * The last table, three rising values from 16842960 to 16842995. It has no paired constants, so
   * any index into it must be a literal 0, 1 or 2.
   */
  public static final int[] attrSet143 = new int[] { 16842960, 16842994, 16842995 };
}
