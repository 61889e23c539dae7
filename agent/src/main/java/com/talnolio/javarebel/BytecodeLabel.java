package com.talnolio.javarebel;

/**
 * Represents a location in byte code. Labels are used for representing
 * jump targets, but also for visiting exception tables and line numbers.
 */
public class BytecodeLabel {
    /**
     * A flag indicating whether the actual offset has been resolved.
     */
    static final int RESOLVED = 2;

    /**
     * A flag representing the JSR subroutine head.
     */
    static final int JSR = 128;

    /**
     * A flag representing a block that ends with a RET instruction.
     */
    static final int RET = 256;
    
    /**
     * Label is marked, when we are visiting jsr instructions.
     */
    static final int MARKED = 1024;

    /**
     * Label is visited, when we are adding edges from RET blocks.
     */
    static final int VISITED = 2048;

    /**
     * Field flags for this label.
     */
    int flags;

    int size;

    /**
     * When RESOLVED, contains the bytecode offset of this label.
     */
    int position;
    
    /**
     * Index in the fixups array that points to the next free slot.
     */
    private int fixupCount;

    /**
     * Before resolving, pairs of (source offset, reference position) of the
     * branches to this label; once MARKED, the subroutine membership bits.
     */
    private int[] fixups;

    /**
     * Value copied to the edges added in {@link #propagate}.
     */
    int frame;

    int inputStackSize;
    
    /**
     * Link to the original label, or null if this is the original.
     */
    ParentLink parentEntry;

    BytecodeLabel next;

    /**
     * First control flow edge when analyzing a method.
     */
    Edge successors;

    /**
     * Next basic block entry in the linked list of blocks to merge.
     */
    BytecodeLabel nextBlock;

    // ------------------------------------------------------------------------

    /**
     * Constructs a new label.
     */
    public BytecodeLabel() {
    }

    // ------------------------------------------------------------------------
    // Branch fixups
    // ------------------------------------------------------------------------

    /**
     * Writes the branch offset to this label. If the label is not yet resolved,
     * a placeholder is written and the position is added to the list of fixups.
     * 
     * @param label
     *            the code writer emitting the branch.
     * @param code
     *            the code vector to patch.
     * @param source
     *            the bytecode offset of the source of the branch opcode.
     * @param wide
     *            if this is a wide branch.
     */
    void emitBranch(
        CodeWriter label,
        final ByteVector code,
        final int source,
        final boolean wide)
    {
        // An unresolved label gets a -1 placeholder and a fixup that resolve later overwrites. A
        // wide fixup stores -1 - source so its sign selects four bytes: source 10 is stored as
        // -11, and resolve computes position + (-11) + 1 = position - 10.
        if ((flags & RESOLVED) == 0) {
            if (wide) {
                // code.length is read before the placeholder is written, so it is the
                // placeholder's own offset.
                addFixup(-1 - source, code.length);
                code.putInt(-1);
            } else {
                addFixup(source, code.length);
                code.putShort(-1);
            }
        } else {
            if (wide) {
                code.putInt(position - source);
            } else {
                code.putShort(position - source);
            }
        }
    }

    /**
     * Entries are (source, reference) pairs, so the count stays even; the array grows by six ints,
     * three pairs, at a time.
     */
    private void addFixup(final int source, final int target) {
        if (fixups == null) {
            fixups = new int[6];
        }
        if (fixupCount >= fixups.length) {
            int[] a = new int[fixups.length + 6];
            System.arraycopy(fixups, 0, a, 0, fixups.length);
            fixups = a;
        }
        fixups[fixupCount++] = source;
        fixups[fixupCount++] = target;
    }

    /**
     * Sets the position of this label to the given position and fixes up all
     * dependent code which refers to it.
     * 
     * @param label
     *            the code writer owning the code.
     * @param position
     *            the position to set.
     * @param data
     *            the code vector to use for fixing up.
     * 
     * @return true if fixing up caused a need to resolve wider branches.
     */
    boolean resolve(CodeWriter label, final int position, final byte[] data) {
        boolean needUpdate = false;
        // Marked resolved first, so branches emitted after this write the real offset directly.
        this.flags |= RESOLVED;
        this.position = position;
        int i = 0;
        while (i < this.fixupCount) {
            int source = fixups[i++];
            int reference = fixups[i++];
            int offset;
            if (source >= 0) {
                offset = position - source;
                // A short offset holds -32768..32767. Past that the low 16 bits are still written,
                // and a true result tells the caller to rewrite with wide jumps.
                if (offset < Short.MIN_VALUE || offset > Short.MAX_VALUE) {
                    /*
                     * The offset does not fit in a signed short: change the
                     * opcode of the jump instruction so that it can be found
                     * and widened later.
                     */
                    int opcode = data[reference - 1] & 0xFF;
                    if (opcode <= 168) {
                        data[reference - 1] = (byte) (opcode + 49);
                    } else {
                        data[reference - 1] = (byte) (opcode + 20);
                    }
                    needUpdate = true;
                }
                // Offsets are written big-endian, as class files require.
                data[reference++] = (byte) (offset >>> 8);
                data[reference] = (byte) offset;
            } else {
                offset = position + source + 1;
                data[reference++] = (byte) (offset >>> 24);
                data[reference++] = (byte) (offset >>> 16);
                data[reference++] = (byte) (offset >>> 8);
                data[reference] = (byte) offset;
            }
        }
        return needUpdate;
    }


    // ------------------------------------------------------------------------

    /**
     * If we are part of the inlined code, then returns the original label,
     * otherwise this label.
     * 
     * @return the root label of the chain of labels within subroutine.
     */
    BytecodeLabel getRoot() {
        return parentEntry == null ? this : parentEntry.label;
    }

    /**
     * Returns true if this basic block is marked with the given subroutine bit.
     * 
     * @param indexBit
     *            the array index in the high 32 bits and the bit mask in the
     *            low 32 bits.
     * @return true if this basic block carries the bit.
     */
    boolean isMarked(long indexBit) {
        // The high half of indexBit picks the int, the low half the mask: (1L << 32) | 0x20 tests
        // bit 5 of the second int. An unmarked block carries no bits.
        return (this.flags & MARKED) == 0
            ? false
            : (this.fixups[(int)(indexBit >>> 32)] & (int)indexBit) != 0;
    }

    /**
     * Returns true if this basic block and the given one belong to a common
     * subroutine.
     * 
     * @param label
     *            a basic block.
     * @return true if this basic block and the given one belong to a common
     *         subroutine.
     */
    boolean intersects(final BytecodeLabel label) {
        // Both labels must be marked, with bit arrays of the same length.
        for (int i = 0; i < fixups.length; ++i) {
            if ((fixups[i] & label.fixups[i]) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks this basic block as belonging to the given subroutine.
     * 
     * @param indexBit
     *            the array index in the high 32 bits and the bit mask in the
     *            low 32 bits.
     * @param length
     *            the number of subroutine bits.
     */
    void mark(long indexBit, int length) {
        if ((flags & MARKED) == 0) {
            // Marking reuses the fixups array and drops any pending pairs, so it must follow the
            // resolving of all branches to this label.
            flags |= MARKED;
            // One bit per subroutine, rounded up to whole ints: 40 subroutines need (40 - 1) / 32
            // + 1 = 2 ints.
            fixups = new int[(length - 1) / 32 + 1];
        }
        fixups[(int)(indexBit >>> 32)] |= (int)indexBit;
    }

    /**
     * Follows the control flow graph from this basic block and marks the
     * reachable blocks. With a target, blocks ending with RET get an edge to
     * the target's successor; without one, blocks are marked with the given
     * subroutine bit.
     * 
     * @param target
     *            the JSR block, or null.
     * @param indexBit
     *            the array index in the high 32 bits and the bit mask in the
     *            low 32 bits.
     * @param length
     *            the number of subroutine bits.
     */
    void propagate(BytecodeLabel target, long indexBit, int length) {
        if (target != null) {
            // With a target, VISITED serves as the visited flag for this walk.
            if ((flags & VISITED) != 0)
                return;
            
            flags |= VISITED;
            
            // A RET block outside the target's subroutine gets an edge to the target block's first
            // successor, carrying this block's frame.
            if ((flags & RET) != 0 && !intersects(target)) {
                final Edge edge = new Edge();
                edge.frame = frame;
                edge.target = target.successors.target;
                edge.next = successors;
                successors = edge;
            }
        } else {
            if (isMarked(indexBit)) {
                return;
            }
            mark(indexBit, length);
        }
        
        for (Edge edge = successors; edge != null; edge = edge.next) {
            // In a JSR block the second successor edge is not followed.
            if ((this.flags & BytecodeLabel.JSR) == 0
                || edge != this.successors.next)
            {
                edge.target.propagate(target, indexBit, length);
            }
        }
    }

    // ------------------------------------------------------------------------

    public String toString() {
        // Based on identity rather than position, so it works before the label is resolved.
        return "L" + System.identityHashCode(this);
    }
}
