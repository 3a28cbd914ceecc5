/*
 * Assembles a program into three sections: a BSS size, a byte-initialised data section and a code
 * section, while building a text listing in objCode. Definition methods fill the constant,
 * variable and label tables. ref resolves operand names, and genPush, genOp, genBranch and
 * genPushOrLoad append code bytes, each calling dumpObjectCode so the listing catches up with the
 * new bytes. A reference to a label not yet defined gets a fixed-size placeholder push recorded in
 * outstandingLabels, and backPatch fills these in once labels exist. BSS must be declared before
 * any data, and backPatch belongs after the last label and before write saves the sections.
 */
package editor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import parser.Token;

public class Mack {

    /**
     * Fixed capacity of both byte arrays; emitting past it throws ArrayIndexOutOfBoundsException.
     */
    static final int MAX_SECTION_SIZE = 2000;

    private Map<String,Integer> constants    = new HashMap<String,Integer>();
    /**
     * Offsets in one combined space where BSS takes 0..bssSize-1 and data bytes follow it.
     */
    private Map<String,Integer> variables    = new HashMap<String,Integer>();
    /**
     * Element size in bytes for BSS and data (not size*repeat); for strings it is the total byte
     * count including the terminator. genPushOrLoad uses it as the implicit load width.
     */
    private Map<String,Integer> varSizes     = new HashMap<String,Integer>();
    private Map<String,Integer> labels       = new HashMap<String,Integer>();
    /**
     * Label name to the code offsets of every placeholder push still waiting for that label's
     * address.
     */
    private Map<String,int[]>   outstandingLabels = new HashMap<String,int[]>();

    private int     bssSize         = 0;
    private byte    dataSection[]   = new byte [MAX_SECTION_SIZE];
    private int     dataSectionSize = 0;

    private byte    codeSection[]   = new byte [MAX_SECTION_SIZE];
    private int     codeSectionSize = 0;
    /**
     * Listing cursor: the first code byte not yet printed; -1 means the listing header has not
     * been written yet.
     */
    private int     oldCodeSize     = -1;

    public StringBuilder objCode  = new StringBuilder(1000);
    /**
     * Stack depth tracked only for the listing; it never affects emitted bytes.
     */
    private int     stackDepth = 0;
    /**
     * Element size of the variable named in the current operand, or 0 when none has been
     * referenced since resetLoadSize.
     */
    private int     loadSize   = 0;


    Mack() {  }


    /**
     * When converting a Token to an int, take into account hex constants
     * ("0x" prefix), which Integer.parseInt does not accept.
     */
    public int parseInt(Token number) {
        String s = number.image;
        // Hex goes through Long and a cast so "0xFFFFFFFF" yields -1, where Integer.parseInt with
        // radix 16 would reject it as out of range.
        if( s.startsWith("0x"))
            return (int)Long.parseLong(s.substring(2),16);
        else
            return Integer.parseInt(s);
    }


    public void defConst(Token name, int value) throws Error {
        // A second definition is rejected even when it carries the same value.
        if( constants.get(name.image) == null )
            constants.put( name.image, value );
        else {
            throw new Error( "\"" + name.image + "\" has already been defined to be " + constants.get(name.image) );
        }
    }


    /**
     * Lookup order is constants, then variables, then labels. A variable hit records its size in
     * loadSize, so a second variable in the same operand throws until resetLoadSize is called.
     */
    public int ref(Token ident) throws Error {
        Integer value = constants.get( ident.image );
        if( value != null ) {
            return value;
        }
        value = variables.get( ident.image );
        if( value != null ) {
            if( loadSize != 0 )
                throw new Error( "Cannot reference multiple variables in a single operand." );
            loadSize = varSizes.get( ident.image );
            return value;
        }
        value = labels.get( ident.image );
        if( value != null ) {
            return value;
        }        
        throw new Error( "Identifier \"" + ident.image + "\" is undefined" );
    }


    /**
     * Clears the implicit load size recorded by the last variable reference,
     * so the next operand may reference a variable again.
     */
    public void resetLoadSize() {
        loadSize = 0;
    }


    public void defBss( Token name, int size, int repeat) {
        // Data offsets are bssSize + dataSectionSize, so growing BSS after data exists would shift
        // every data address already handed out.
        if( dataSectionSize > 0 )
            throw new Error( "All BSS data (like "+((name == null) ? "an unnamed one" : name.image)+") must be defined BEFORE any data definitions." );
        if( name != null ) {
            if( variables.get(name.image) != null )
                throw new Error( "\"" + name.image + "\" has already been defined at offset " + variables.get(name.image) );
            // dataSectionSize is 0 here, so the offset is simply the current bssSize.
            variables.put( name.image, (bssSize + dataSectionSize) );
            varSizes.put( name.image, size );
        }            
        // Unnamed reservations still take space. Example: size 4, repeat 3 reserves 12 bytes while
        // varSizes keeps 4.
        bssSize += (size*repeat);
    }


    public void defData( Token name, int size, int initValue, int repeat) {
        if( name != null ) {
            if( variables.get(name.image) != null )
                throw new Error( "\"" + name.image + "\" has already been defined at offset " + variables.get(name.image) );
            variables.put( name.image, (bssSize + dataSectionSize) );
            varSizes.put( name.image, size );
        }
        // Values are stored big-endian, and any size other than 1 or 2 writes 4 bytes. Example:
        // size 2, 0x1234 stores 0x12 then 0x34.
        for( int i = 0 ; i < repeat ; i++ ) {
            if( size == 1 )
                dataSection[dataSectionSize++] = (byte)initValue;
            else if( size == 2 ) {
                dataSection[dataSectionSize++] = (byte)((initValue>>8) & 0xFF);
                dataSection[dataSectionSize++] = (byte)(initValue      & 0xFF);
            } else {
                dataSection[dataSectionSize++] = (byte)((initValue>>24) & 0xFF);
                dataSection[dataSectionSize++] = (byte)((initValue>>16) & 0xFF);
                dataSection[dataSectionSize++] = (byte)((initValue>>8)  & 0xFF);
                dataSection[dataSectionSize++] = (byte)(initValue       & 0xFF);
            }
        }
    }


    public void defString( Token name, Token strTok) {
        String beforeStr = strTok.image;
        int addr = bssSize + dataSectionSize;
        // States: 1 is plain text, 2 follows a backslash, 0 is collecting a decimal escape in val,
        // and 3 follows a backslash-CR, where one LF is skipped.
        int state = 1;
        int val=0;
        // Starts at 1 and stops one short of the end to drop the quote characters around the token
        // image.
        for( int i=1 ; i < beforeStr.length()-1 ; i++ ) {
            int c = beforeStr.charAt(i);
            switch (state) {
                case 0: // escaped -- reading digits
                    if( c >= '0' && c <= '9' ) {
                        val = val*10 + (c - '0');
                        break;
                    }
                    // A non-digit ends the number. Its low 8 bits are stored, then control falls
                    // through so the same character is handled as plain text. Example: "\65x"
                    // stores 65 then 'x'.
                    dataSection[dataSectionSize++] = (byte)val; // loaded, output and process char
                    state = 1;
                    // *** FALL THRU ***
                case 1: // normal
                    if( c == '\\' )
                        state = 2;
                    else
                        dataSection[dataSectionSize++] = (byte)c;
                    break;
                case 2: // escaped
                    state = 1;
                    // A digit starts a decimal escape. Backslash-newline stores nothing and acts
                    // as a line continuation. An escape letter not listed here also stores
                    // nothing.
                    if( c >= '0' && c <= '9' ) {
                        val = c - '0';
                        state = 0;
                    } else if( c == 'n' )
                        dataSection[dataSectionSize++] = 10;
                    else if( c == 't' )
                        dataSection[dataSectionSize++] = 9;
                    else if( c == 'b' )
                        dataSection[dataSectionSize++] = 8;
                    else if( c == 'r' )
                        dataSection[dataSectionSize++] = 13;
                    else if( c == 'f' )
                        dataSection[dataSectionSize++] = 12;
                    else if( c == '\\' )
                        dataSection[dataSectionSize++] = '\\';
                    else if( c == '\'' )
                        dataSection[dataSectionSize++] = '\'';
                    else if( c == '"' )
                        dataSection[dataSectionSize++] = '"';
                    else if( c == '\n' )
                        state = 1;
                    else if( c == '\r' )
                        state = 3;
                    break;
                case 3: // escaped CR, skipping a following LF
                    if( c == '\n' )
                        state = 1;
                    else if( c == '\\' )
                        state = 2;
                    else
                        dataSection[dataSectionSize++] = (byte)c;
                    break;
                default:
                    break;
            }
        }
        // The string ended while still reading digits, so the pending number must still be stored.
        if( state == 0 )
               dataSection[dataSectionSize++] = (byte)val; // output last value
        dataSection[dataSectionSize++] = 0; // add null terminator.
        System.out.println( "strTok= \"" + strTok.image + "\"" );
        if( name != null ) {
            if( variables.get(name.image) != null )
                throw new Error( "String \"" + name.image + "\" has already been defined at offset " + variables.get(name.image) );
            variables.put( name.image, addr );
            // Counts every byte stored, terminator included. Example: "ab" gives 3.
            varSizes.put( name.image, (bssSize + dataSectionSize) - addr );
        }
    }


    public void defLabel(Token label) {
        if( label != null ) {
            if( constants.get(label.image) != null )
                throw new Error( "Constant \"" + label.image + "\" is being usage as a label." );
            if( variables.get(label.image) != null )
                throw new Error( "Variable \"" + label.image + "\" is being usage as a label." );
            if( labels.get(label.image) != null )
                throw new Error( "Label \"" + label.image + "\" has already been defined at offset " + labels.get(label.image) );
            // A label's value is the code offset of the next byte emitted. -999 lists it without
            // touching the stack depth.
            labels.put( label.image, codeSectionSize );
            dumpObjectCode( label.image + ":", -999 );
        }
    }


    public void genOp( int opcode, Token token, int stackDelta ) {
        // One opcode byte. stackDelta only feeds the listing's depth column.
        codeSection[codeSectionSize++] = (byte)opcode;
        dumpObjectCode( token.image+"\t line: "+token.beginLine, stackDelta );
    }


    public int pushSize( int n ) {
        // Gives the smallest of the four push encodings able to hold n. Examples: 40 gives 1, 100
        // or -5 gives 2, 0x3000 gives 3, and 0x10000 gives 5.
        if(  n >= 0 && n <= 0x3F)
            return 1;
        else if( n >= -0x1E00 && n <= 0x1FFF)
            return 2;
        else if( n >= -0x8000 && n <= 0x7FFF)
            return 3;
        else
            return 5;
    }


    /**
     * Writes at an explicit address without moving codeSectionSize, so backPatch can overwrite a
     * placeholder in place.
     */
    private void genPush( int n, int opCodeSize, int address ) {
        if( opCodeSize == 1 )
            codeSection[address] = (byte)n;
        else if( opCodeSize == 2) {
            // The first byte is 0x80 plus bits 8..13. Example: 0x123 becomes 0x81 0x23, and -5
            // becomes 0xBF 0xFB.
            codeSection[address]   = (byte)(0x80|((n>>8)&0x3F)); // saves 6 bits -> 13 bits
            codeSection[address+1] = (byte)(n&0xFF);
        }
        else if( opCodeSize == 3) {
            codeSection[address]   = (byte)0xA0; //PushShort
            codeSection[address+1] = (byte)((n>>8)&0xFF); // saves 16 bits
            codeSection[address+2] = (byte)(n&0xFF);
        }
        else {
            codeSection[address  ] = (byte)0xA1; //PushLong
            codeSection[address+1] = (byte)((n>>24)&0xFF); // saves 32 bits
            codeSection[address+2] = (byte)((n>>16)&0xFF);
            codeSection[address+3] = (byte)((n>> 8)&0xFF);
            codeSection[address+4] = (byte)(n&0xFF);
        }
    }


    // pushes an immediate constant
    public void genPush( int n ) {
        int size = pushSize(n);
        genPush( n, size, codeSectionSize );
        codeSectionSize += size; // move pointer to end of new code
        dumpObjectCode( "Push "+n+" (0x"+ Long.toHexString(n) + ")", 1 );
    }


    // pushes a temporarily unknown label
    private void genPushBackPatchLable(String labelName, boolean relative, int howFar) {
        // howFar 0, 1, 2, 3 reserves a 1-, 2-, 3- or 5-byte push.
        if( howFar < 0 || howFar > 3 )
            throw new Error( "Label reference of \"" + labelName + "\" has too many \".far\" prefixes." );
        int[] patchAddrs = outstandingLabels.get( labelName );
        if( patchAddrs != null ) {
            // The offset array is replaced by a copy one slot longer, and the new slot gets this
            // reference's offset.
            int[] copy = new int[patchAddrs.length + 1];
            for( int i = 0 ; i< patchAddrs.length ; i++ )
                copy[i] = patchAddrs[i];
            patchAddrs = copy;
        } else {
            patchAddrs = new int[1];
        }
        patchAddrs[patchAddrs.length-1] = codeSectionSize;
        outstandingLabels.put( labelName, patchAddrs );
        int size = (howFar==3) ? 5 : howFar + 1;
        // The placeholder's first byte lets backPatch recover its size: 0x80, 0xA0 or 0xA1, or a
        // lone 0/1 byte for size 1. The last byte carries the relative flag.
        genPush( relative ? 1 : 0, size, codeSectionSize ); // placeholder push of the reserved size; 1 marks a relative reference
        codeSectionSize += size;
        dumpObjectCode( "Push forward ref to: " + labelName, 1 );
    }


    public void backPatch() {
        // Saved so the listing cursor and code size can be restored after each patch is printed.
        int savedCodeSectionSize = codeSectionSize;
        if( outstandingLabels.size() == 0 )
            return;
        objCode.append("\nBack Paches:\n");
        for( String labelName : outstandingLabels.keySet() ) {            
            int[] places = outstandingLabels.get( labelName );
            if( places != null ) {
                Integer labelAddr = labels.get(labelName);
                if( labelAddr == null )
                    throw new Error( "Label  \"" + labelName + "\" was never defined." );
                for( int i=0 ; i<places.length ; i++ ) {
                    int address = places[i];
                    int firstByte = codeSection[address] & 0xFF;
                    // Any first byte other than the three multi-byte markers means a 1-byte
                    // placeholder.
                    int size = firstByte == 0x80 ? 2 : firstByte == 0xA0 ? 3 : firstByte == 0xA1 ? 5 : 1;
                    // Relative targets are measured from the end of the push plus the one-byte
                    // branch opcode that follows. Example: a 2-byte placeholder at 0x20 for a
                    // label at 0x60 gives 0x60 - 0x23 = 0x3D.
                    int n = codeSection[address+size-1] == 1 ? labelAddr - (address+size+1) : labelAddr;
                    // The error names the reference with as many ".far" suffixes as the needed
                    // push size calls for, at most three.
                    if( size < pushSize(n) ) {
                        for( int far = 1 ; far < pushSize(n) && far <=3 ; far++ )
                            labelName += ".far";
                        throw new Error( "Label too far forward. Reference #"+(i+1)+" should be \"" + labelName + "\"." );
                    }                    
                    genPush( n , size, address );
                    // Narrows the listing window to just the patched bytes, then restores both
                    // counters so later code is unaffected.
                    oldCodeSize = address;
                    codeSectionSize = address+size;
                    dumpObjectCode("Backpatck ref #"+(i+1)+" of \"" + labelName + "\" with a "+size+"-byte Push "+n+" (" +Long.toHexString(n) + ")", 0 );
                    oldCodeSize = savedCodeSectionSize;
                    codeSectionSize = savedCodeSectionSize;
                }
            }
        }
    }


    public void genPushLabel( Token labTok, int howFar ) {
        // A known label becomes a minimal absolute push; an unknown one gets an absolute
        // placeholder.
        Integer labValue = labels.get( labTok.image );
        if( labValue != null )
            genPush( labValue );
        else
            genPushBackPatchLable( labTok.image, false, howFar );
    }


    public void genBranch( int opcode, Token token, Token labTok, int howFar) {
        int SIZE_OF_BRANCH = 1;
        if( labTok != null ) {
            Integer labValue = labels.get( labTok.image );
            if( labValue != null ) {
                // Offset from just past the branch opcode, before the push's own length is taken
                // off.
                int offset = labValue - codeSectionSize - SIZE_OF_BRANCH;
                int sizeOfPush = 2;                
                // Repeats until the push size agrees with the value it must encode, since that
                // value depends on the size. Example: label 0x10 with code at 0x50 gives offset
                // -65; size 2 fits -67, so -67 is pushed. The push then takes 0x50-0x51 and the
                // branch 0x52, and 0x53 - 67 = 0x10.
                while( sizeOfPush != pushSize( offset - sizeOfPush ))
                    sizeOfPush = pushSize( offset - sizeOfPush );
                genPush(offset - sizeOfPush);
            } else {
                genPushBackPatchLable( labTok.image, true, howFar );
            }
        }
        // Stack effect per branch opcode, for the listing only. -999 prints the depth unchanged,
        // and the label push already added its +1.
        int stackDelta = (opcode == 0xD0) ? -2 : (opcode == 0xD7 || opcode == 0xDF) ? -1 : (opcode == 0xD8) ? -999 : -3;
        codeSection[codeSectionSize++] = (byte)opcode;
        // With no label, the target offset is expected to be on the stack already.
        if( labTok == null )
            dumpObjectCode( token.image+" to PC+TOS"+"\t line: "+token.beginLine, stackDelta );
        else if( labels.get(labTok.image) == null )
            dumpObjectCode( token.image+" ->"+labTok.image+" (undef)"+"\t line: "+token.beginLine, stackDelta );
        else
            dumpObjectCode( token.image+" ->"+labTok.image+" ("+Long.toHexString(labels.get(labTok.image))+")"+"\t line: "+token.beginLine, stackDelta );
    }



    /**
     * The caller must call resetLoadSize afterwards, since loadSize is left set here.
     */
    public void genPushOrLoad(int n) {
        genPush(n);
        if( loadSize > 0 ) {
            if( loadSize == 1 || loadSize == 2 || loadSize == 4 ) {
                // Load opcode 0xE0 combined with 1, 2 or 3, where 3 stands for 4 bytes.
                codeSection[codeSectionSize++] = (byte)(0xE0 | (loadSize == 4 ? 3 : loadSize));
                dumpObjectCode( "Operand " + (loadSize) + "-byte Load.", 0 );
            } else {
                throw new Error("Cannot load " + loadSize + " bytes from address " + n + " implicitly.");
            }
        }
    }


    private void dumpObjectCode( String comment, int stackDelta ) {
        // The first call writes the header and moves the cursor from -1 to the start of code.
        if( oldCodeSize == -1 ) {
            objCode.append("Generated Object Code:\n");
            oldCodeSize = 0;
        }
        if( stackDelta == -999 )
            objCode.append((stackDepth) + " \t");
        else {
            objCode.append((stackDepth) + ((stackDelta >= 0) ? "+" : "") + stackDelta + "\t");
            stackDepth += stackDelta;
        }
        // Depth is clamped at 0 so the listing never shows a negative value.
        if( stackDepth < 0 ) {
            stackDepth = 0;
        }
        objCode.append( Long.toHexString(oldCodeSize) + "\t" );
        while(codeSectionSize > oldCodeSize) {
            // Prefixing "00" and keeping the last two characters gives fixed-width uppercase hex.
            // Example: 5 gives "05", and -1 masked to 255 gives "FF".
            String hexDigits = "00" + Long.toHexString(codeSection[oldCodeSize++] & 0xFF).toUpperCase();
            objCode.append(hexDigits.substring(hexDigits.length()-2));
        }
        if( comment == null )
            objCode.append("\n");
        else
            objCode.append( "\t// " + comment + "\n" );
    }


    public void write( File file ) {
        try( RandomAccessFile raf = new RandomAccessFile(file, "rw") ) {
            raf.seek(0);
            // Truncates the file so no bytes from a longer earlier file remain.
            raf.setLength(0);
            // Sections are written as a tag, a length and a payload, with big-endian ints from
            // writeInt. BSS has no payload bytes: its length field is 4 and its value is bssSize.
            raf.writeInt(0x00425353); // "BSS"
            raf.writeInt(4);
            raf.writeInt(bssSize);
            raf.writeInt(0x44415441); // "DATA"
            raf.writeInt(dataSectionSize);
            raf.write(dataSection,0,dataSectionSize);
            raf.writeInt(0x434f4445); // "CODE"
            raf.writeInt(codeSectionSize);
            raf.write(codeSection,0,codeSectionSize);
        } catch (FileNotFoundException e) {
            // I/O failures are reported in a dialog on MiniTextEditor.frame and are not rethrown.
            if( file != null )
                JOptionPane.showMessageDialog(MiniTextEditor.frame, "File not found: "+file.getName());
        } catch (IOException e) {
            if( file != null )
                JOptionPane.showMessageDialog(MiniTextEditor.frame, "File write error: "+file.getName());
        }
    }


    public void dump() {

        System.out.println("\n\n-------------------------------------");
        System.out.println("Constant Table:");
        // Tables are printed to standard output in HashMap iteration order, which is unspecified.
        for( String name : constants.keySet() )
            System.out.println( "  " + name +"\t = " + constants.get(name) );

        System.out.println("\nVariable Table:");
        for( String name : variables.keySet() )
            System.out.println( "  " + name +"\t = " + variables.get(name) + " (" + varSizes.get(name) + " bytes)");
        System.out.println("Lable Table:");
        for( String name : labels.keySet() )
            System.out.println( "  " + name +"\t = " + labels.get(name) );

        if( outstandingLabels.size() > 0 ) {
            System.out.println("Outstanding Lable Table:");
            for( String name : outstandingLabels.keySet() ) {
                int[] places = outstandingLabels.get( name );
                System.out.println( "  \"" + name + "\" was referenced at:");
                for( int i=0 ; i<places.length ; i++ )
                    System.out.println( "    " + i + "\t" + Long.toHexString(places[i]) );
            }
        }
    }

}
