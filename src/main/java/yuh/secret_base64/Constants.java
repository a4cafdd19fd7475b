/*
 * Holds the shared Base64 character table and the check that a password has at least one character
 * usable for the key. hasKeyCharacter scans only the first 61 entries, so a password made only of
 * "9", "+" or "/" fails it.
 */
package yuh.secret_base64;

public class Constants {

    // Base64 的字元表: 金鑰取前 61 個字, 數字和字母互相轉換 (toTrasWords / toAESWords) 用到全部
    public static final String[] ALPHABET = {
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
            "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
            "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z",
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "+", "/"
    };

    // 衍生金鑰只用得到前 61 個字 (A-Z a-z 0-8), 密碼裡至少要有一個
    public static boolean hasKeyCharacter(String password) {
        // Indexes 0 to 60 are 26 upper-case letters, 26 lower-case letters and the nine digits "0"
        // to "8". For example, "!9 密碼" returns false.
        for (int i = 0; i < 61; i++) {
            if (password.contains(ALPHABET[i])) {
                return true;
            }
        }
        return false;
    }
}
