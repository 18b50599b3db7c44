/*
 * Holds a challenge's validation check expressions as JSON strings, from which ValidationCheckCNF
 * builds its checks.
 */
package net.lanvomex.server;

public class ValidationCheck {

    public String preRunProgram;
    public String runWorld;
    public String postRunProgram;
    public String postRunWorld;
    public String postRunUsage;

}
