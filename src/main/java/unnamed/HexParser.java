package unnamed;

public final class HexParser implements UiConstants {
    
    public static final int parseHex(String value) {
        int res = 0;
        
        // Parse the int with or without hash at the beginning
        try {
            boolean start = Character.isDigit(value.charAt(0));
            if(start ||  value.startsWith("#")) {
                int offset = start ? 0 : 1 ;
                int bound = value.length() - offset;
                for (int i = offset; i < bound + offset; i++) {
                    res *= 16; 
                    res += Character.digit(value.charAt(i), 16);
                }
            }
        } catch (Exception err) {
            res = -1;
        }
        
        return res;
    }
    
}
