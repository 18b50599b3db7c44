package net.lanvomex.script.command;

import net.lanvomex.script.expression.Token;

/**
 * la classe comando.
 */
public abstract class Command implements Token
{

    /**
     * -1 means no line. hasValidLineNumber treats 0 as missing too.
     */
    protected int lineNumber = -1;
    protected boolean hasImplicitArgument;

    public int getLineNumber()
    {
        return lineNumber;
    }

    public boolean hasValidLineNumber()
    {
        return lineNumber > 0;
    }

    @Override
    public int getPrecedence()
    {
        return -1;
    }

    @Override
    public int getType()
    {
        // Commands are type 1 by default. CustomCallCommand reports 2 when it has arguments.
        return 1;
    }

    /**
     * Matches the exact class only: a subclass never equals its parent, and null never matches.
     */
    public static boolean equalClass(Object a, Object b)
    {
        return a != null && b != null && a.getClass() == b.getClass();
    }

    /**
     * Returns true if the constructor of a command has one optional parameter.
     */
    public boolean implicitArgumentAllowed()
    {
        return false;
    }

    /**
     * Returns true if argument was not explicitly passed to the constructor.
     */
    public boolean hasImplicitArgument()
    {
        return hasImplicitArgument;
    }

    public void setImplicitArgument(boolean hasImplicitArgument)
    {
        this.hasImplicitArgument = hasImplicitArgument;
    }

    /**
     * Commands without a key return null.
     */
    public String getRldKey()
    {
        return null;
    }
}
