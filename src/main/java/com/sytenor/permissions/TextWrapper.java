package com.sytenor.permissions;

public class TextWrapper
{
    public static String wrapText(String text, int length, String trailing)
    {
        StringBuilder b = new StringBuilder();
        String l = text.replace("\n", " ");
        for (String s : l.split(" "))
        {
            if (b.length() + 1 + s.length() > length)
            {
                break;
            }
            b.append(" " + s);
        }
        b.append(trailing);
        return b.toString();
    }
}
