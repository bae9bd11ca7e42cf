/*
 * Keeps the shared unit table as a static array of byte rows, and on each call of updateStates
 * derives each unit's state code at index 6 from the bytes at indexes 0, 12 and 5. When that code
 * differs from its previous value, the method re-seeds indexes 7, 8 and 9. For some actions index
 * 7 becomes a random position in the matching frameData row inherited from GameModel, and for
 * others it becomes zero. A final pass pins indexes 7 and 9 for actions 7 and 11 whether or not
 * the state moved. The units array must be assigned before updateStates runs, and every row it
 * visits needs at least 13 bytes, or 14 where index 13 is read.
 */
package unnamed;

import com.torretia.framework.GameModel;
import java.util.Random;

/**
 * Extends GameModel to read its frameData table, which is indexed first by unit type and then by
 * state code; the length of the selected row bounds the random value stored at index 7.
 */
public final class GameState extends GameModel{
    public static long bonusTimer = 0L;
    
    /**
     * Starts null, so updateStates throws a NullPointerException until a table is assigned. Null
     * rows inside the table are skipped, and rows whose type byte is 4 are left untouched.
     */
    public static byte[][] units = (byte[][]) null;
    
    public static byte defaultSetting = 7;
    
    /**
     * Seeded with the clock at class load, so random positions differ between runs. updateStates
     * draws from it only when a unit's state changes under an action outside the reset list.
     */
    public static Random random = new Random(System.currentTimeMillis());
    
    // Recomputes index 6 of every unit from its type (index 0), action (index 12)
    // and direction (index 5), and resets the timing bytes when it changes.
    private void updateStates()
    {
        // Each row is handled on its own without reading any other row, so the order of units does
        // not affect the result.
        for(int i = 0; i < units.length; i++)
        {
            if( units[i] != null && units[i][0] != 4 )
            {          
                // Saved before the switches overwrite index 6, so the change test further down can
                // tell whether a new state was chosen.
                byte stateCheck = units[i][6];
                // Any type, action or direction not matched by a case leaves index 6 as it was. In
                // that case the change block below does not touch indexes 7, 8 and 9 for that row.
                switch( units[i][0] )
                {
                    case 0:
                    case 1:
                        // For types 0 and 1, each action group picks a block of three state codes
                        // and the direction picks one code within it. Direction 1 gives the first
                        // code, direction 0 the second, and directions 2 and 3 share the third.
                        // For example, action 1 with direction 0 yields 3 + 1 = 4.
                        switch( units[i][12] )
                        {
                            case 0:
                            case 22:
                                // A direction outside 0 to 3 matches nothing here, so the state
                                // keeps its old value even though the action matched.
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 1; break;
                                    case 1: units[i][6] = 0; break;
                                    case 2:
                                    case 3: units[i][6] = 2; break;
                                }
                            break;
                            case 1:
                            case 3:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 4; break;
                                    case 1: units[i][6] = 3; break;
                                    case 2:
                                    case 3: units[i][6] = 5; break;
                                }
                            break;
                            case 4:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 7; break;
                                    case 1: units[i][6] = 6; break;
                                    case 2:
                                    case 3: units[i][6] = 8; break;
                                }
                            break;
                            case 5:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 10; break;
                                    case 1: units[i][6] = 9; break;
                                    case 2:
                                    case 3: units[i][6] = 11; break;
                                }
                            break;
                            // These actions ignore direction and always map to the single code 15.
                            case 6:
                            case 7:
                                units[i][6] = 15;
                            break;
                            // Action 21 takes the block 12 to 14 with the same direction pattern,
                            // so direction 2 gives 14.
                            case 21:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 13; break;
                                    case 1: units[i][6] = 12; break;
                                    case 2:
                                    case 3: units[i][6] = 14; break;
                                }
                            break;
                        }
                    break;
                    case 2:
                        // Type 2 uses the same three-code blocks as types 0 and 1, with some
                        // differences. Action 2 joins the 3 to 5 block, action 22 is not handled,
                        // and actions 6 to 11 map to fixed codes.
                        switch( units[i][12] )
                        {
                            case 0:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 1; break;
                                    case 1: units[i][6] = 0; break;
                                    case 2:
                                    case 3: units[i][6] = 2; break;
                                }
                            break;
                            case 1:
                            case 2:
                            case 3:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 4; break;
                                    case 1: units[i][6] = 3; break;
                                    case 2:
                                    case 3: units[i][6] = 5; break;
                                }
                            break;
                            case 4:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 7; break;
                                    case 1: units[i][6] = 6; break;
                                    case 2:
                                    case 3: units[i][6] = 8; break;
                                }
                            break;
                            case 5:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 10; break;
                                    case 1: units[i][6] = 9; break;
                                    case 2:
                                    case 3: units[i][6] = 11; break;
                                }
                            break;
                            case 6:
                            case 11:
                                units[i][6] = 15;
                            break;
                            // When index 13 equals 10, action 7 switches from code 15 to 18, the
                            // same code action 10 produces. The final block below follows the same
                            // test and sets index 7 to 2 instead of 1.
                            case 7:
                                units[i][6] = 15;
                                if( units[i][13] == 10 )
                                {
                                    units[i][6] = 18;
                                }
                            break;
                            case 8:
                                units[i][6] = 16;
                            break;
                            case 9:
                                units[i][6] = 17;
                                units[i][6] = 16;
                            break;
                            case 10:
                                units[i][6] = 18;
                            break;
                            case 21:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 13; break;
                                    case 1: units[i][6] = 12; break;
                                    case 2:
                                    case 3: units[i][6] = 14; break;
                                }
                            break;
                        }
                    break;
                    case 3:
                        // Type 3 follows the same direction pattern, but here action 20 selects
                        // the block 9 to 11 instead of action 5, and action 7 joins 6 and 11 at
                        // code 15.
                        switch( units[i][12] )
                        {
                            case 0:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 1; break;
                                    case 1: units[i][6] = 0; break;
                                    case 2:
                                    case 3: units[i][6] = 2; break;
                                }
                            break;
                            case 1:
                            case 2:
                            case 3:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 4; break;
                                    case 1: units[i][6] = 3; break;
                                    case 2:
                                    case 3: units[i][6] = 5; break;
                                }
                            break;
                            case 4:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 7; break;
                                    case 1: units[i][6] = 6; break;
                                    case 2:
                                    case 3: units[i][6] = 8; break;
                                }
                            break;
                            case 6:
                            case 7:
                            case 11:
                                units[i][6] = 15;
                            break;
                            case 20:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 10; break;
                                    case 1: units[i][6] = 9; break;
                                    case 2:
                                    case 3: units[i][6] = 11; break;
                                }
                            break;
                            case 21:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 13; break;
                                    case 1: units[i][6] = 12; break;
                                    case 2:
                                    case 3: units[i][6] = 14; break;
                                }
                            break;
                        }
                    break;
                    case 4:
                        units[i][6] = 0;
                    break;
                    case 5:
                        // Type 5 ignores direction entirely, and the action alone picks one of
                        // five codes; for example, action 13 gives 2. Any other action keeps the
                        // old code.
                        switch( units[i][12] )
                        {
                            case 0: units[i][6] = 0; break;
                            case 6: units[i][6] = 4; break;
                            case 12: units[i][6] = 1; break;
                            case 13: units[i][6] = 2; break;
                            case 14: units[i][6] = 3; break;
                        }
                    break;
                    case 6:
                        // Type 6 also ignores direction. Actions 6, 7 and 11 share code 5, while
                        // actions 15 to 19 map to codes 1, 2, 3, 4 and 0 in that order.
                        switch( units[i][12] )
                        {
                            case 0: units[i][6] = 6; break;
                            case 6: units[i][6] = 5; break;
                            case 7:
                            case 11: units[i][6] = 5; break;
                            case 15: units[i][6] = 1; break;
                            case 16: units[i][6] = 2; break;
                            case 17: units[i][6] = 3; break;
                            case 18: units[i][6] = 4; break;
                            case 19: units[i][6] = 0; break;
                        }
                    break;
                }
            
                // Only a real change of state code re-seeds indexes 7, 8 and 9; repeating the same
                // action and direction on later calls leaves them as they are in this block.
                if( stateCheck != units[i][6] )
                {
                    // For the listed actions, index 7 restarts at 0 and index 9 is cleared. Every
                    // other action, including 0, 1, 2, 3, 7, 19 and 22, takes the default branch
                    // and gets a random index 7 instead.
                    switch( units[i][12] )
                    {
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 20:
                        case 21:
                            units[i][7] = 0;
                            units[i][9] = 0;
                        break;
                        default:
                            // Picks a value from 0 up to one less than the length of
                            // frameData[type][newState]; a row of length 6, for instance, gives 0
                            // to 5. The new state code must therefore be a valid index into
                            // frameData for that type.
                            units[i][7] = (byte) ( Math.abs( random.nextInt() ) % super.frameData[ units[i][0] ][ units[i][6] ].length );
                            // Index 9 is drawn below index 8 as it stood before this change, so
                            // this test must run before index 8 is rewritten; an old index 8 of 4
                            // gives index 9 in 0 to 3. The zero case is split off because a modulo
                            // by zero would throw an ArithmeticException.
                            if( units[i][8] == 0 )
                            {
                                units[i][9] = 0;
                            }
                            else
                            {
                                units[i][9] = (byte) ( Math.abs( random.nextInt() ) % units[i][8] );
                            }
                            // This assignment comes after index 9 has used the old value of index
                            // 8. The type switch that follows assigns index 8 again for types 0,
                            // 1, 2, 3, 5 and 6.
                            units[i][8] = 4;
                        break;
                    }
                    
                    // Index 8 is chosen per type from the current action. Because this runs after
                    // both reset branches, it decides index 8 whichever branch was taken.
                    switch( units[i][0] )
                    {
                        // Types 0 and 1 give 0 for actions 4 and 5 and 4 for all other actions;
                        // the two cases test the same pair in a different order.
                        case 0:
                            if( units[i][12] != 4 && units[i][12] != 5 )
                            {
                                units[i][8] = 4;
                            }
                            else
                            {
                                units[i][8] = 0;
                            }
                        break;
                        case 1:
                            if( units[i][12] != 5 && units[i][12] != 4 )
                            {
                                units[i][8] = 4;
                            }
                            else
                            {
                                units[i][8] = 0;
                            }
                        break;
                        // Type 2 gives 4 for actions 0, 6, 8, 9, 10 and 21, and 1 for every other
                        // action; for example, action 3 yields 1.
                        case 2:
                            if( units[i][12] != 6 && units[i][12] != 9 && units[i][12] != 8 && units[i][12] != 10
                                    && units[i][12] != 0 && units[i][12] != 21 )
                            {
                                units[i][8] = 1;
                            }
                            else
                            {
                                units[i][8] = 4;
                            }
                        break;
                        // Type 3 has three outcomes: 1 for actions 1, 2, 4 and 21, 2 for action 0,
                        // and 4 for anything else, such as action 6.
                        case 3:
                            if( units[i][12] != 4 && units[i][12] != 21 && units[i][12] != 2 && units[i][12] != 1 )
                            {
                                if( units[i][12] == 0 )
                                {
                                    units[i][8] = 2;
                                }
                                else
                                {
                                    units[i][8] = 4;
                                }
                            }
                            else
                            {
                                units[i][8] = 1;
                            }
                        break;
                        // Type 5 gives 1 for actions 12, 13 and 14 and 4 otherwise, including
                        // action 0.
                        case 5:
                            if( units[i][12] != 13 && units[i][12] != 14 && units[i][12] != 12 )
                            {
                                units[i][8] = 4;
                            }
                            else
                            {
                                units[i][8] = 1;
                            }
                        break;
                        // Type 6 gives 2 for actions 15 to 18 and 4 otherwise, so action 19 gets
                        // 4.
                        case 6:
                            if( units[i][12] != 15 && units[i][12] != 16 && units[i][12] != 17 && units[i][12] != 18 )
                            {
                                units[i][8] = 4;
                            }
                            else
                            {
                                units[i][8] = 2;
                            }
                        break;
                    }
                }
                
                // Runs on every call, not only on a state change. For actions 7 and 11 it
                // overrides any random index 7 chosen above and resets index 9 to zero each time.
                if( units[i][12] == 7 || units[i][12] == 11 )
                {
                    // A type with no case here keeps its index 7, but index 9 is still cleared
                    // after the switch.
                    switch( units[i][0] )
                    {
                        case 0:
                        case 1:
                            units[i][7] = 1;
                        break;
                        case 2:
                        case 3:
                            units[i][7] = 1;
                            // With index 13 at 10, types 2 and 3 use position 2 rather than 1. For
                            // type 2 under action 7, this pairs with the state code 18 chosen
                            // above.
                            if( units[i][13] == 10 )
                            {
                                units[i][7] = 2;
                            }
                        break;
                        // Type 5 uses position 4 here. No action of type 5 maps to a new code when
                        // it is 7 or 11, so this position applies under whatever state code the
                        // unit already held.
                        case 5:
                            units[i][7] = 4;
                        break;
                        case 6:
                            units[i][7] = 1;
                        break;
                    }
                    units[i][9] = 0;
                }
            }
        }
    }
}
