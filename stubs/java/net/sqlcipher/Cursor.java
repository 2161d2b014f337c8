// Stand-in for SQLCipher's Cursor (served only with native code for Android devices): the cursor type its rawQuery returns.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
