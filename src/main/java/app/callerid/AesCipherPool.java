/*
 * Hands out AES ciphers set up for decryption from one lazily created pool, and takes them back
 * into the queue the pool keeps under each cipher's password.
 */
package app.callerid;

import java.util.Queue;

public final class AesCipherPool extends ObjectPool
{
  private static AesCipherPool instance;

    // Ciphers of this pool are set up in mode 2 (decryption)
    @Override
    public final Object create(String password, byte[] salt, byte[] iv)
    {
        return AesCipher.create(password, salt, iv, 2);
    }

    @Override
    public final void initialize(Object cipher, byte[] iv)
    {
        AesCipher.initCipherMode((AesCipher)cipher, iv, 2);
    }

    /**
     * Synchronized so that two first callers cannot each build a separate pool.
     */
    public static synchronized AesCipher acquire(String password, byte[] salt, byte[] iv)
    {
        if (instance == null) {
            instance = new AesCipherPool();
        }
        return (AesCipher) instance.obtain(password, salt, iv);
    }

    /**
     * A cipher goes back into the queue found by its own password, so it must come from acquire.
     */
    public static void release(AesCipher cipher)
    {
        ObjectPool pool = instance;
        ((Queue) pool.queues.get(cipher.getPassword())).offer(cipher);
    }
}
