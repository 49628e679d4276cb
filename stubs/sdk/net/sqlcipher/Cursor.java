// Stand-in for SQLCipher's net.sqlcipher.Cursor (net.zetetic:android-database-sqlcipher), whose native
// library cannot load on a JVM: the plain Android cursor type under SQLCipher's name.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
