package app.callerid;

import com.calldorado.android.DebugLog;

import java.lang.reflect.Method;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
    private static byte[] stringTable = null;
    private static int seed;

    private static void initStringTable() {
        stringTable = new byte[]{'q', 'v', '%', 'v', -1, -31, 11, -33, '@', -63, -25, -17, -1, -14, -5, '7', -47, -28, -8, -25, 3, -25, 31, -36, -30, ')', -37, -12, -27, -5, -13, -17, -15, -5, -21, -8, -19, -1, -23, 7, -29, 5, '\b', -28, -8, -25, 3, -25, -8, -25, '!', -47, -15, -11, '\t', -23, '\u0001', -12, -1, -31, 11, -33, '@', -63, -25, -17, -1, -14, -5, '7', -31, -48, -17, -2, -7, -23, -21, 31, -45, -15, 3, -21};
        seed = 232;
    }

    static {
        AesCipher.initStringTable();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decodes an obfuscated string from the string table
    private static String decodeString(int length, short offset, byte start) {
        int index = 76 - offset;
        int value = 106 - start;
        byte[] table = stringTable;
        int size = length + 4;
        byte[] out = new byte[size];
        decode: {
            int written;
            int delta;
            if (table == null) {
                written = 0;
                value = size;
                delta = index;
            } else {
                written = 1;
                out[0] = (byte) value;
                if (written == size) {
                    break decode;
                }
                delta = table[index];
            }
            while (true) {
                index++;
                value = value - delta - 10;
                out[written++] = (byte) value;
                if (written == size) {
                    break;
                }
                delta = table[index];
            }
        }
        return new String(out, 0);
    }

    private static SecretKeyFactory keyFactory = null;

    private String password = null;

    private static int keyLength = 256;

    private SecretKey secretKey = null;

    private Cipher cipher = null;

    private static int iterationCount = 128;

    private static synchronized SecretKeyFactory getKeyFactory()
    {
        try
        {
            try
            {
                if (keyFactory == null) {
                    try {
                        Class clazz = Class.forName(decodeString((byte) -stringTable[10], (byte) (seed & 0x15e), (byte) (stringTable[56]-1)));
                        Method method = clazz.getMethod(decodeString( stringTable[39], (byte) -stringTable[17], stringTable[20]), String.class);
                        Object args[] = new Object[]{"PBKDF2WithHmacSHA1"};

                        keyFactory = (SecretKeyFactory) method.invoke(null, args);
                    } catch (Throwable e) {
                        Throwable throwable = e.getCause();
                        if (throwable != null) {
                            throw throwable;
                        }
                        throw e;
                    }
                }
            }
            catch (Exception e)
            {
                DebugLog.error("createSecretKeyFactory", e.getLocalizedMessage());
            }
            return keyFactory;
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }



    private static SecretKey deriveKey(String password, byte[] salt)
    {
        try
        {
            SecretKeySpec secretKeySpec = null;
            try
            {
                PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterationCount, keyLength);

                SecretKeyFactory factory = getKeyFactory();
                SecretKey key = null;
                try {
                    Class clazz = Class.forName(decodeString((byte) -stringTable[10], (byte) (seed & 0x15e), (byte) (stringTable[56]-1)));
                    Method method = clazz.getMethod(decodeString((byte) (stringTable[6]-1), stringTable[25], stringTable[20]), KeySpec.class);
                    Object args[] = new Object[]{keySpec};

                    key = (SecretKey) method.invoke(factory, args);
                } catch (Throwable e) {
                    Throwable throwable = e.getCause();
                    if (throwable != null) {
                        throw throwable;
                    }
                    throw e;
                }

                secretKeySpec = new SecretKeySpec(key.getEncoded(), "AES");
            }
            catch (Exception e)
            {
                DebugLog.error("getSecretKey", e.getLocalizedMessage());
            }
            return secretKeySpec;
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }

    private boolean initCipher(String password, byte[] salt, byte[] iv, int mode)
    {
        try
        {
            boolean tmp = false;
            try
            {
                this.password = password;
                this.secretKey = deriveKey(password, salt);


                    Class clazz = null;
                    try {
                        clazz = Class.forName(decodeString((byte)(-stringTable[ 32 ] ), (byte)(-stringTable[ 32 ] + 0x3), (byte)(stringTable[ 56 ] + -1)));

                        Method method = clazz.getMethod(decodeString(stringTable[ 39 ], (byte)(-stringTable[ 17 ] ), stringTable[ 20 ]), String.class);
                        Object args[] = new Object[]{"AES/CBC/PKCS5Padding"};
                        this.cipher = (Cipher) method.invoke(null, args);
                    } catch (Throwable e) {
                        Throwable throwable = e.getCause();
                        if (throwable != null) {
                            throw throwable;
                        }
                        throw e;
                    }

                if (iv != null)
                {
                    IvParameterSpec spec = new IvParameterSpec(iv);
                    try {


                        clazz = Class.forName(decodeString((byte)(-stringTable[ 32 ] ), (byte)(-stringTable[ 32 ] + 0x3), (byte)(stringTable[ 56 ] + -1)));

                        Method method = clazz.getMethod(decodeString( (byte) (stringTable[56]-1), (byte)((stringTable[56]-1) | 0x2c), stringTable[56]), int.class, Key.class, AlgorithmParameterSpec.class);
                        Object args[] = new Object[]{mode, this.secretKey, spec};

                        method.invoke(this.cipher, args);
                    } catch (Throwable e) {
                        Throwable throwable = e.getCause();
                        if (throwable != null) {
                            throw throwable;
                        }
                        throw e;
                    }

                }
                else
                {
                    try {

                        clazz = Class.forName(decodeString((byte)(-stringTable[ 32 ] ), (byte)(-stringTable[ 32 ] + 0x3), (byte)(stringTable[ 56 ] + -1)));

                        Method method = clazz.getMethod(decodeString( (byte) (stringTable[56]-1), (byte)((stringTable[56]-1) | 0x2c), stringTable[56]), int.class, Key.class);
                        Object args[] = new Object[]{mode, this.secretKey};

                        method.invoke(this.cipher, args);
                    } catch (Throwable e) {
                        Throwable throwable = e.getCause();
                        if (throwable != null) {
                            throw throwable;
                        }
                        throw e;
                    }
                }
                tmp = true;
            }
            catch (Exception e)
            {
                DebugLog.error("getCipher", e.getLocalizedMessage());
            }
            return tmp;
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }

    public final String getPassword()
    {
        return this.password;
    }

    public final byte[] doFinal(byte[] data)
    {
        try
        {
            byte[] tmp = null;
            try
            {
                try {
                    Class clazz = Class.forName(decodeString((byte)(-stringTable[ 32 ] ), (byte)(-stringTable[ 32 ] + 0x3), (byte)(stringTable[ 56 ] + -1)));
                    Method method = clazz.getMethod(decodeString(stringTable[ 20 ], (byte)(stringTable[ 20 ] + -3), (byte)((stringTable[ 20 ] + -3) | 0x6)), byte[].class);
                    Object args[] = new Object[]{data};

                    tmp = (byte[]) method.invoke(this.cipher, args);
                } catch (Throwable e) {
                    Throwable throwable = e.getCause();
                    if (throwable != null) {
                        throw throwable;
                    }
                    throw e;
                }
            }
            catch (Exception e)
            {
                DebugLog.error("execute", "e= " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            return tmp;
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }

    static AesCipher create(String password, byte[] salt, byte[] iv, int mode)
    {
        AesCipher newCipher = new AesCipher();
        newCipher.initCipher(password, salt, iv, mode);
        return newCipher;
    }

    static void initCipherMode(AesCipher cipher, byte[] iv, int mode)
    {
        try
        {
            try
            {
                if (iv != null)
                {
                    IvParameterSpec spec = new IvParameterSpec(iv);
                    try {


                        Class clazz = Class.forName(decodeString((byte)(-stringTable[ 32 ] ), (byte)(-stringTable[ 32 ] + 0x3), (byte)(stringTable[ 56 ] + -1)));

                        Method method = clazz.getMethod(decodeString( (byte) (stringTable[56]-1), (byte)((stringTable[56]-1) | 0x2c), stringTable[56]), int.class, Key.class, AlgorithmParameterSpec.class);
                        Object args[] = new Object[]{mode, cipher.secretKey, spec};

                        method.invoke(cipher.cipher, args);
                    } catch (Throwable e) {
                        Throwable throwable = e.getCause();
                        if (throwable != null) {
                            throw throwable;
                        }
                        throw e;
                    }

                }
                else
                {
                    try {

                        Class clazz = Class.forName(decodeString((byte)(-stringTable[ 32 ] ), (byte)(-stringTable[ 32 ] + 0x3), (byte)(stringTable[ 56 ] + -1)));

                        Method method = clazz.getMethod(decodeString( (byte) (stringTable[56]-1), (byte)((stringTable[56]-1) | 0x2c), stringTable[56]), int.class, Key.class);
                        Object args[] = new Object[]{mode, cipher.secretKey};

                        method.invoke(cipher.cipher, args);
                    } catch (Throwable e) {
                        Throwable throwable = e.getCause();
                        if (throwable != null) {
                            throw throwable;
                        }
                        throw e;
                    }
                }
            }
            catch (Exception e)
            {
                DebugLog.error("init", e.getLocalizedMessage());
            }
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }
}
