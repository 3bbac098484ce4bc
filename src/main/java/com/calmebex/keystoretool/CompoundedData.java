/*
 * Holds one encryption result: the ciphertext, the IV used and, on older platforms, the
 * RSA-wrapped AES key, turned into bytes with Java serialization. KeyStoreCrypto fills and
 * serializes it after encrypting, and deserializes it before decrypting. deserialize reads through
 * CompoundedDataInputStream, which accepts only this class and byte arrays.
 */
package com.calmebex.keystoretool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

final class CompoundedData implements Serializable {
    /**
     * The value of aesKey is only set on SDKs below Marshmallow release.
     * It contains the result of RSA encryption of AES key.
     */
    private byte[] aesKey;

    /**
     * The IV the cipher used, which decryption must supply again to read cipherText.
     */
    private byte[] iv;
    private byte[] cipherText;

    public CompoundedData() {
        // Doing nothing on purpose
    }

    public static byte[] serialize(CompoundedData instance) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the stream flushes its buffered data into baos, so toByteArray must come after
        // close.
        ObjectOutputStream out = new ObjectOutputStream(baos);

        out.writeObject(instance);

        out.close();

        return baos.toByteArray();
    }

    public void setAesKey(byte[] aesKey) {
        this.aesKey = aesKey;
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public byte[] getCipherText() {
        return cipherText;
    }

    public void setCipherText(byte[] cipherText) {
        this.cipherText = cipherText;
    }

    public static CompoundedData deserialize(byte[] input) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(input);
        // The restricted stream throws InvalidClassException for any other class in the data;
        // KeyStoreCrypto reports it as invalid input through IllegalArgumentException.
        ObjectInputStream in = new CompoundedDataInputStream(bais);

        CompoundedData result = (CompoundedData) in.readObject();

        in.close();

        return result;
    }

    public byte[] getAesKey() {
        return aesKey;
    }

    public static final class CompoundedDataInputStream extends ObjectInputStream {
        public CompoundedDataInputStream(InputStream input) throws IOException {
            super(input);
        }

        /**
         * Resolves any class descriptor whose name contains "CompoundedData"
         * to the local {@link CompoundedData} class; any other class but byte[] is refused.
         */
        @Override
        public ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
            ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

            if (resultClassDescriptor.getName().contains("CompoundedData")) {
                // Substituting the local descriptor makes fields read by this class's layout,
                // whatever class name containing CompoundedData the stream recorded.
                resultClassDescriptor = ObjectStreamClass.lookup(CompoundedData.class);
            } else if (!resultClassDescriptor.getName().equals("[B")) {
                throw new InvalidClassException(resultClassDescriptor.getName(), "not a CompoundedData field");
            }
            return resultClassDescriptor;
        }
    }
}
