/**
 * Moves each later copy of the character at i-1 into consecutive slots from i by swapping,
 * advancing i on every match, then prints the rearranged buffer.
 */
public class Test {

    public static void main(String[] args) {
        StringBuffer s = new StringBuffer("ababaaabbaba");
        for (int i=1; i<s.length(); i++){
            char c1 = s.charAt(i - 1);
            for (int j=i; j<s.length(); j++){
                char c2 = s.charAt(j);
                if (c1 == c2){
                    char tmp = s.charAt(i);
                    s.setCharAt(i,s.charAt(j));
                    s.setCharAt(j,tmp);
                    i++;
                }
            }
        }
        System.out.println(s);
    }

}
