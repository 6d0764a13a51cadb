/*
 * Shortens text to the whole words that fit within length characters, turning newlines into
 * spaces, then appends trailing, which is not counted in length.
 */
package com.sytenor.permissions;

public class TextWrapper
{
    public static String wrapText(String text, int length, String trailing)
    {
        StringBuilder b = new StringBuilder();
        String oneLine = text.replace("\n", " ");
        for (String s : oneLine.split(" "))
        {
            String word = b.length() == 0 ? s : " " + s;
            // For "one two three" with length 7, "one two" fits exactly and "three" stops the
            // loop.
            if (b.length() + word.length() > length)
            {
                break;
            }
            b.append(word);
        }
        b.append(trailing);
        return b.toString();
    }
}
