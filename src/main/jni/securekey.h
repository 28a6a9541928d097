/* The key of the book texts and directories (DESede, 24+ characters). JniAPI.getSecureKey returns it, and the
 * server stand-in (stubs.server.BookOps) reads this file to encrypt with the same key. */
#define SECURE_KEY "Kx7pQ2vL9mW4rT8zB3nH6jD5"
