/*
 * Asks the version service for the latest desktop version, sending the current language and this
 * build's short version as query parameters, and reads "latest = X.Y" from the reply.
 */
package net.lanvomex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lanvomex.util.WebUtil;

public class VersionChecker
{
    public static double getLatestVersion()
    {
        // NaN is returned when no reply arrives or no version matches, and callers can test it
        // with Double.isNaN.
        double version = Double.NaN;
        String page = WebUtil.getSingleLine("?lang="
                        +Controller.getInstance().getResourceManager().getCurrentLocale().getLanguage()
                        +"&myv="+ApplicationInfo.VERSION_SHORT,
                        ResourceManager.DESKTOP_VERSION_URLS);
        
        if (page == null)
            return version;
        
        // Spaces around "=" are optional, so "latest=2.15" and "latest = 2.15" both give 2.15.
        Pattern p = Pattern.compile("latest *= *(\\d+\\.\\d+)");
        Matcher m = p.matcher(page);
        
        if (m.find())
            version = Double.parseDouble(m.group(1));
        
        return version;
    }

    public static void main(String[] args)
    {
        // getLatestVersion asks the Controller for the current language, so the program starts
        // headless first, as Translator.main does.
        LanvoMex.main(new String[] {"-headless"});
        System.out.println("VersionChecker.getLatestVersion() = " + getLatestVersion());
    }



}
