/*
 * Keeps a GitHub personal access token in memory and on disk. A token is accepted only after a
 * live getCurrentUser call through GitHubApiClient returns a login. A newly supplied valid token
 * is AES-encrypted, Base64-encoded and written into the directory of the configured token path.
 * The constructor has to succeed first: it creates that directory and loads or creates the key
 * file that every later store and load relies on. The username and avatar lookups reuse the
 * in-memory token and make a new API call each time.
 */
package co.velrilix.git.github;

import co.velrilix.git.Config;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;

/**
 * Manages GitHub authentication using Personal Access Tokens
 */
public class GitHubAuthManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ALGORITHM = "AES";
    /**
     * Both file names are resolved against the parent directory of the configured token path, so
     * only that path's directory is used, not its file name.
     */
    private static final String TOKEN_FILE = "github_token.dat";
    private static final String KEY_FILE = "github_key.dat";
    
    /**
     * authenticate assigns this before validating. A supplied token that fails validation gives
     * way to the token held before; a reloaded stored token is kept whatever the result.
     * isAuthenticated and getToken look only at this field.
     */
    private String personalAccessToken;
    /**
     * Set once during construction and used to both encrypt and decrypt. A token file can be read
     * back only with the key that wrote it.
     */
    private SecretKey encryptionKey;
    private final Path tokenStoragePath;
    private final Path keyStoragePath;
    
    public GitHubAuthManager() {
        // Get storage location from config
        String tokenPath = Config.getGithubTokenPath();
        Path parentDir = Paths.get(tokenPath).toAbsolutePath().getParent();
        
        try {
            // Creates any missing directories and leaves existing ones alone. A failure aborts
            // construction with a RuntimeException.
            Files.createDirectories(parentDir);
            this.tokenStoragePath = parentDir.resolve(TOKEN_FILE);
            this.keyStoragePath = parentDir.resolve(KEY_FILE);
        } catch (IOException e) {
            LOGGER.error("Failed to create token storage directory: {}", parentDir, e);
            throw new RuntimeException("Cannot initialize GitHub authentication", e);
        }
        
        // Must come after both paths are assigned, because it reads or writes keyStoragePath.
        loadOrGenerateKey();
    }
    
    /**
     * Authenticate using the stored token
     */
    public boolean authenticate() {
        // Passing null selects the stored token, and that path never rewrites the token file.
        return authenticate(null);
    }
    
    /**
     * Authenticate with a specific token
     */
    public boolean authenticate(String token) {
        String previousToken = this.personalAccessToken;
        if (token != null) {
            this.personalAccessToken = token;
        } else {
            // Try to load stored token
            this.personalAccessToken = loadStoredToken();
        }
        
        // A blank token, including a missing or unreadable token file, fails here without any
        // network call.
        if (personalAccessToken == null || personalAccessToken.trim().isEmpty()) {
            LOGGER.warn("No GitHub token available for authentication");
            return false;
        }
        
        // Validate the token by making a test API call
        boolean isValid = validateToken(personalAccessToken);
        
        // Only a caller-supplied token that passed validation is written. A reloaded token is not
        // written back, and an invalid new token leaves the existing file unchanged.
        if (isValid && token != null) {
            // Only store the token if validation succeeded and it's a new token
            storeToken(token);
        } else if (token != null) {
            this.personalAccessToken = previousToken;
        }
        
        return isValid;
    }
    
    /**
     * Validate a GitHub token by making a test API call
     */
    public boolean validateToken(String token) {
        if (token == null || token.trim().isEmpty()) {
            return false;
        }
        
        try {
            // Test the token by getting user info
            GitHubApiClient client = new GitHubApiClient(token);
            GitHubApiClient.UserInfo userInfo = client.getCurrentUser();
            
            if (userInfo != null && userInfo.login != null) {
                LOGGER.info("GitHub authentication successful for user: {}", userInfo.login);
                return true;
            } else {
                return false;
            }
            
        } catch (Exception e) {
            LOGGER.error("GitHub token validation failed", e);
            return false;
        }
    }
    
    /**
     * Get the current token (for API requests)
     */
    public String getToken() {
        return personalAccessToken;
    }
    
    /**
     * Check if authenticated
     */
    public boolean isAuthenticated() {
        // Purely local: checks that a non-blank token is held, without contacting GitHub, so it
        // can be true for a token that failed validation.
        return personalAccessToken != null && !personalAccessToken.trim().isEmpty();
    }
    
    /**
     * Logout and clear stored credentials
     */
    public void logout() {
        this.personalAccessToken = null;
        
        try {
            // Only the token file is deleted. The key file stays, so a later storeToken encrypts
            // with the same key.
            Files.deleteIfExists(tokenStoragePath);
            LOGGER.info("GitHub authentication data cleared");
        } catch (IOException e) {
            LOGGER.error("Failed to clear stored token", e);
        }
    }
    
    /**
     * Store the token encrypted on disk
     */
    private void storeToken(String token) {
        try {
            // getBytes here and new String in loadStoredToken both use the platform default
            // charset, so reading a token back expects the same default.
            byte[] encrypted = encrypt(token.getBytes());
            String encoded = Base64.encodeBase64String(encrypted);
            // The file holds a single Base64 string of ciphertext. CREATE with TRUNCATE_EXISTING
            // replaces any earlier token.
            Files.write(tokenStoragePath, encoded.getBytes(), 
                       StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            LOGGER.debug("GitHub token stored securely");
        } catch (Exception e) {
            // Storage errors are only logged, so authenticate still returns true while the token
            // lives only in memory.
            LOGGER.error("Failed to store GitHub token", e);
        }
    }
    
    /**
     * Load stored token from disk
     */
    private String loadStoredToken() {
        try {
            // A missing file means no stored token, not an error, and returns null without
            // logging.
            if (!Files.exists(tokenStoragePath)) {
                return null;
            }
            
            String encoded = Files.readString(tokenStoragePath);
            byte[] encrypted = Base64.decodeBase64(encoded);
            // A key that differs from the one storeToken used can make this throw. That exception
            // is caught below and becomes null.
            byte[] decrypted = decrypt(encrypted);
            return new String(decrypted);
            
        } catch (Exception e) {
            LOGGER.error("Failed to load stored GitHub token", e);
            return null;
        }
    }
    
    /**
     * Load or generate an encryption key for token storage
     */
    private void loadOrGenerateKey() {
        try {
            // An existing key file is reused as it is, so tokens stored in earlier runs stay
            // readable. Its length is not checked here.
            if (Files.exists(keyStoragePath)) {
                // Load existing key
                String encoded = Files.readString(keyStoragePath);
                byte[] keyBytes = Base64.decodeBase64(encoded);
                encryptionKey = new SecretKeySpec(keyBytes, ALGORITHM);
            } else {
                // Generate new key
                KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM);
                // Generates a 256-bit key and writes its raw bytes, Base64-encoded, to the key
                // file next to the token file.
                keyGen.init(256, new SecureRandom());
                encryptionKey = keyGen.generateKey();
                
                String encoded = Base64.encodeBase64String(encryptionKey.getEncoded());
                Files.write(keyStoragePath, encoded.getBytes(), 
                           StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to initialize encryption key", e);
            // Unlike errors while storing or loading the token, a key failure aborts construction.
            throw new RuntimeException("Cannot initialize token encryption", e);
        }
    }
    
    /**
     * Encrypt data using AES
     */
    private byte[] encrypt(byte[] data) throws Exception {
        // The bare "AES" name leaves mode and padding to the provider's defaults. decrypt asks for
        // the same transformation, so both sides match.
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
        return cipher.doFinal(data);
    }
    
    /**
     * Decrypt data using AES
     */
    private byte[] decrypt(byte[] encryptedData) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, encryptionKey);
        return cipher.doFinal(encryptedData);
    }
    
    /**
     * Get the authenticated user's username
     */
    public String getCurrentUsername() {
        // Every call makes a new request, and nothing about the user is cached.
        if (!isAuthenticated()) {
            return null;
        }
        
        try {
            GitHubApiClient client = new GitHubApiClient(personalAccessToken);
            GitHubApiClient.UserInfo userInfo = client.getCurrentUser();
            // A null result covers both a rejected token and any reply other than 200.
            return userInfo != null ? userInfo.login : null;
        } catch (Exception e) {
            LOGGER.error("Failed to get current GitHub username", e);
            return null;
        }
    }
    
    /**
     * Get the avatar URL of the authenticated user
     */
    public String getCurrentUserAvatarUrl() {
        if (!isAuthenticated()) {
            return null;
        }
        
        try {
            // Same lookup as getCurrentUsername, so reading both values costs two requests.
            GitHubApiClient client = new GitHubApiClient(personalAccessToken);
            GitHubApiClient.UserInfo userInfo = client.getCurrentUser();
            return userInfo != null ? userInfo.avatarUrl : null;
        } catch (Exception e) {
            LOGGER.error("Failed to get current GitHub user avatar URL", e);
            return null;
        }
    }
}
