/*
 * Passes every instruction through, first placing a fresh label before each return or ATHROW.
 * getReturnLabel() gives the label of the last such instruction seen, or null before any.
 */
package com.talnolio.javarebel;

class ReturnTrackingVisitor extends MethodAdapter implements CodeAdvice {

    private BytecodeLabel l0;

    public ReturnTrackingVisitor(CodeEmitter mv) {
        super(mv);
    }

    public void visitInsn(int opcode) {
        // 172..177 are the return instructions, 191 is ATHROW
        if (opcode >= 172 && opcode <= 177 || opcode == 191) {
            l0 = new BytecodeLabel();
            super.visitLabel(l0);
        }
        super.visitInsn(opcode);
    }

    public BytecodeLabel getReturnLabel() {
        return l0;
    }

}
