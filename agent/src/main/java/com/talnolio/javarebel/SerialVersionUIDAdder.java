package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A {@link ClassAdapter} to add a serial version unique id to a class.
 *
 * 
 */
public class SerialVersionUIDAdder extends ClassAdapter {
    
    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    /**
     * True if the SVUID must be computed.
     */
    protected boolean computeSuid;

    /**
     * True if the class has a SVUID.
     */
    protected boolean hasSuid;

    /**
     * Class access flags.
     */
    protected int access;

    /**
     * The name of the class.
     */
    protected String className;

    /**
     * The interfaces implemented by the class.
     */
    protected String[] interfaces;

    /**
     * The fields of the class, used to compute the svuid value. Private static
     * and private transient fields are not included in this collection.
     */
    protected Collection fields = new ArrayList();

    /**
     * True if the class has a class initializer.
     */
    protected boolean hasStaticInit;

    /**
     * The constructors of the class, used to compute the svuid value. Private
     * constructors are not included in this collection.
     */
    protected Collection constructors = new ArrayList();

    /**
     * The methods of the class, used to compute the svuid value. Private
     * methods are not included in this collection.
     */
    protected Collection methods = new ArrayList();

    // --------------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------------

    /**
     * Constructs a new {@link SerialVersionUIDAdder SerialVersionUIDAdder} object.
     * 
     * @param cv
     *            the class visitor to which this adapter must delegate calls.
     */
    public SerialVersionUIDAdder(final ClassSink cv) {
        super(cv);
    }

    // --------------------------------------------------------------------------
    // Overriden methods
    // --------------------------------------------------------------------------

    public void visit(
        final int version,
        final int access,
        final String name,
        final String signature,
        final String superName,
        final String[] interfaces)
    {
        // Every class starts as needing a UID; visitField clears this when a serialVersionUID
        // field appears.
        computeSuid = true;

        if (computeSuid) {
            // store the class properties
            this.className = name;
            this.access = access;
            this.interfaces = interfaces;
        }
        super.visit(version, access, name, signature, superName, interfaces);
    }

    public VisitorDelegate visitMethod(
        final int access,
        final String name,
        final String desc,
        final String signature,
        final String[] exceptions)
    {
        if (computeSuid) {
            // add method
            if ("<clinit>".equals(name)) {
                hasStaticInit = true;
            }
            
            // Only these modifier bits enter the hash; any other flag on the method is ignored.
            int acc = access & (Constants.ACC_PUBLIC | Constants.ACC_PRIVATE
                | Constants.ACC_PROTECTED | Constants.ACC_STATIC
                | Constants.ACC_FINAL | Constants.ACC_SYNCHRONIZED
                | Constants.ACC_NATIVE | Constants.ACC_ABSTRACT
                | Constants.ACC_STRICT);
            
            // Private methods and constructors are left out; the static initializer counts only
            // through hasStaticInit.
            if ((access & Constants.ACC_PRIVATE) == 0) {
                if ("<init>".equals(name)) {
                    constructors.add(new MemberKey(name, acc, desc));
                } else if (!"<clinit>".equals(name)) {
                    methods.add(new MemberKey(name, acc, desc));
                }
            }
        }
        return cv.visitMethod(access, name, desc, signature, exceptions);
    }

    public FieldSink visitField(
        final int access,
        final String name,
        final String desc,
        final String signature,
        final Object value)
    {
        if (computeSuid) {
            // add field
            if ("serialVersionUID".equals(name)) {
                // From here on fields and methods are no longer recorded, since no UID will be
                // computed.
                computeSuid = false;
                hasSuid = true;
            }
            
            int acc = access & (Constants.ACC_PUBLIC | Constants.ACC_PRIVATE
                | Constants.ACC_PROTECTED | Constants.ACC_STATIC
                | Constants.ACC_FINAL | Constants.ACC_VOLATILE
                | Constants.ACC_TRANSIENT);
            
            if ((access & Constants.ACC_PRIVATE) == 0
                || (access & (Constants.ACC_STATIC | Constants.ACC_TRANSIENT)) == 0)
            {
                fields.add(new MemberKey(name, acc, desc));
            }
        }
        return super.visitField(access, name, desc, signature, value);
    }

    /**
     * An InnerClasses entry describing this class itself supplies its source-level flags. Class
     * "a/Out$In" with outer "a/Out" and inner "In" matches, since 8 = 5 + 1 + 2 and '$' sits at
     * index 5.
     */
    public void visitInnerClass(
        final String name,
        final String outerName,
        final String innerName,
        final int access)
    {
        // retrieves the access flags of the inner class (not those of the
        // internal class).
        if (outerName != null && innerName != null && className != null
            && className.length() == outerName.length() + 1 + innerName.length()
            && className.startsWith(outerName) && className.endsWith(innerName)
            && className.charAt(outerName.length()) == '$')
        {
            this.access = access;
        }
        super.visitInnerClass(name, outerName, innerName, access);
    }

    public void visitEnd() {
        // computes the serial version UID value
        if (computeSuid && !hasSuid) {
            // The field goes straight to the next visitor before super.visitEnd ends the class;
            // any failure becomes a RuntimeException naming the class.
            try {
                // static final synthetic
                cv.visitField(4120, "serialVersionUID", "J", null,
                    new Long(computeSerialVersionUID()));
            } catch (final Throwable e) {
                throw new RuntimeException("Error while computing SVUID for "
                    + className, e);
            }
        }
        super.visitEnd();
    }

    /**
     * The hash input follows the numbered steps below; changing their order or content changes
     * every computed UID.
     */
    protected long computeSerialVersionUID() throws IOException {
        // computes the real value of 'serialVersionUID'
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        long svuid = 0;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);

            // 1. The class name written using UTF encoding.
            dos.writeUTF(className.replace('/', '.'));

            // 2. The class modifiers written as a 32-bit integer.
            int access = this.access;
            if ((access & Constants.ACC_INTERFACE) != 0) {
                // An interface counts as abstract only if it declares methods.
                if( methods.size() > 0) {
                    access = access | Constants.ACC_ABSTRACT;
                } else {
                    access = access & ~Constants.ACC_ABSTRACT;
                }
            }
            dos.writeInt(access & (Constants.ACC_PUBLIC | Constants.ACC_FINAL
                | Constants.ACC_INTERFACE | Constants.ACC_ABSTRACT));

            // 3. The name of each interface sorted by name written using UTF
            // encoding.
            Arrays.sort(interfaces);
            // The interfaces array received in visit has just been sorted in place, by its
            // slash-separated names.
            for (int i = 0; i < interfaces.length; i++) {
                dos.writeUTF(interfaces[i].replace('/', '.'));
            }

            // 4. For each field of the class sorted by field name (except
            // private
            // static and private transient fields):
            //
            // * The name of the field in UTF encoding.
            // * The modifiers of the field written as a 32-bit integer.
            // * The descriptor of the field in UTF encoding

            writeMembers(fields, dos, false);

            // 5. The name of the class initializer with the fixed signature
            // <clinit>()V written using UTF encoding.
            // The class modifier ACC_STATIC written as a 32-bit integer.
            // The UTF encoding of the string ()V.
            if (hasStaticInit) {
                dos.writeUTF("<clinit>");
                dos.writeInt(Constants.ACC_STATIC);
                dos.writeUTF("()V");
            }

            // 6. For each constructor declared in the class sorted by method
            // name + signature:
            //
            // * The name of the constructor in UTF encoding.
            // * The modifiers of the constructor written as a 32-bit integer.
            // * The descriptor of the constructor in UTF encoding.
            writeMembers(constructors, dos, true);

            // 7. For each non-private method declared in the class sorted by
            // method name + signature:
            //
            // * The name of the method in UTF encoding.
            // * The modifiers of the method written as a 32-bit integer.
            // * The descriptor of the method in UTF encoding.
            writeMembers(methods, dos, true);

            dos.flush();

            // 8. The SHA-1 algorithm is executed on the stream of
            // bytes produced by DataOutputStream and produces five 32-bit values
            // sha[0..4].
            //
            // 9. The eight least significant bytes of the hash value sha[0] and
            // sha[1] are used to produce the serialVersionUID value.

            final byte[] hashBytes = digest2(bos.toByteArray());
            // The first eight hash bytes are read as a little-endian long: bytes 01 02 03 04 05 06
            // 07 08 give 0x0807060504030201.
            for (int i = Math.min(hashBytes.length, 8) - 1; i >= 0; i--) {
                svuid = (svuid << 8) | (hashBytes[i] & 0xFF);
            }
        } finally {
            if (dos != null) {
                dos.close();
            }
        }
        return svuid;
    }
    
    /**
     * "SHA" names SHA-1 in the standard providers; a missing algorithm surfaces as
     * UnsupportedOperationException.
     */
    protected byte[] digest2(byte[] hashBytes) {
        try {
            // Use the MessageDigest API to create a SHA-1 message digest object
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA");

            return messageDigest.digest(hashBytes);

        } catch (final Exception ex) {
            throw new UnsupportedOperationException(ex.toString());
        }
    }

    /**
     * Members are written in MemberKey's sort order. Field descriptors keep slashes; constructor
     * and method descriptors are written with dots.
     */
    private static void writeMembers(
        final Collection members,
        final DataOutput dos,
        boolean dotSeparated) throws IOException
    {
        final int size = members.size();
        final MemberKey[] keys = (MemberKey[]) members.toArray(new MemberKey[size]);
        Arrays.sort(keys);
        
        for (int i = 0; i < size; i++) {
            final MemberKey key = keys[i];
            dos.writeUTF(key.name);
            dos.writeInt(key.access);
            dos.writeUTF(dotSeparated ? key.descriptor.replace('/', '.') : key.descriptor);
        }
    }
}
