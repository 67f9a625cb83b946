package net.landera.ns_client.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Keep;

import com.crashlytics.android.Crashlytics;
import com.google.common.net.InternetDomainName;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.datetime.DateTimePolicy;

import io.fabric.sdk.android.Fabric;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.landera.ns_client.helpers.LogHelper;
import net.landera.ns_client.helpers.RuleEngineHelper;
import net.landera.vpn.IRuleEngine;

/**
 * Kept so that the net.landera.vpn side can keep using this class through IRuleEngine.
 */
@Keep
public class RuleEngine implements IRuleEngine
{
  /**
   * Address returned for every blocking branch; assigned only when InitLoadTask finishes, so it
   * holds null before that.
   */
  private String blockIP;
  private Context context;
  /**
   * Source of every list, flag and setting resolve consults; InitLoadTask fills it on a background
   * thread.
   */
  private RuleEngineHelper ruleEngineHelper;
  private LogHelper logHelper;

  private static final String TAG = "RuleEngine";
  private static final String TIME_TAG = "Benchmark";

  // Make true to output timing info
  private boolean outputTiming = false;

  /**
   * Returns before the rules are loaded, because the load runs on an AsyncTask thread.
   */
  public RuleEngine(Context context)
  {
    logHelper = new LogHelper();
    this.context = context;
    this.ruleEngineHelper = new RuleEngineHelper(this.context);
    logHelper = new LogHelper();

    new InitLoadTask().execute();
  }

  /**
   * Check order sets priority: always-allow whitelist and background domains beat deny-all and the
   * schedule, the schedule beats the plain whitelist, and the whitelist beats the blacklist, so a
   * domain on both lists passes. Any exception inside the try is logged, sent to Crashlytics if
   * Fabric is up, and ends in a null result.
   */
  public String resolve(String domain, int categoryCode)
  {
    // Turns automatic time back on at each lookup, keeping the clock the schedule check reads on
    // automatic time; only SecurityException is caught, outside the main try.
    DateTimePolicy timePolicy = EnterpriseDeviceManager.getInstance(this.context).getDateTimePolicy();
    try
    {
      timePolicy.setAutomaticTime(true);
    } catch (SecurityException e)
    {
      logHelper.logError(TAG, "SecurityException: " + e.toString());
    }

    domain = domain.replaceFirst("^(http://www.|http://|www.)","");

    long domainStartedAt = System.currentTimeMillis();

    long runIndividualTime;
    logHelper.logDebug(TAG, "Resolving domain... " + domain);

    outputTotalTime(".getCategoryCode", System.currentTimeMillis());
    try
    {
      runIndividualTime = System.currentTimeMillis();
      // Unlike the later list checks, passthrough entries also match subdomains through
      // matchesDomain.
      for (String passDomain : this.ruleEngineHelper.getPassthroughDomains())
      {
        if (matchesDomain(domain, passDomain))
        {
          logHelper.logDebug(TAG, " pass through domain... " + domain);
          long totalTime = System.currentTimeMillis() - domainStartedAt;

          logHelper.logRequest(this.context, domain, categoryCode, 7, totalTime);
          return null;
        }
      }
      outputTotalTime("check pass through domains", runIndividualTime);


      // Landera's own domains are always let through
      runIndividualTime = System.currentTimeMillis();
      // matches() needs the whole string to fit, so the hard-coded domain and any subdomain of it
      // pass, while a name that only contains it does not.
      if (domain.matches("^(.+\\.)?netsanity\\.net"))
      {
        logHelper.logDebug(TAG, "Landera domain: " + domain + " , forwarding");
        long totalTime = System.currentTimeMillis() - domainStartedAt;

        logHelper.logRequest(this.context, domain, categoryCode, 7, totalTime);
        return null;
      }
      outputTotalTime("check landera domains", runIndividualTime);

      runIndividualTime = System.currentTimeMillis();
      if (this.ruleEngineHelper.safeSearch())
      {
        // Needs an exact entry; if the lookup of the safe host fails or the name has no known
        // engine, null is returned and the request passes.
        if (this.ruleEngineHelper.getSafeSearchDomains().contains(domain))
        {
          // We give them the IP to the safesearch domain
          String safeDomain = handleSafeSearchRequest(domain);
          logHelper.logDebug(TAG, "Handle a safesearch request, safe domain: " + safeDomain);

          long totalTime = System.currentTimeMillis() - domainStartedAt;
          logHelper.logRequest(this.context, domain, categoryCode, 7, totalTime);
          return safeDomain;
        }
      }
      outputTotalTime("safe search", runIndividualTime);

      runIndividualTime = System.currentTimeMillis();
      // Level 0 or below skips this step; the level is read again for the lookup.
      if (this.ruleEngineHelper.getYouTubeLevel() > 0)
      {
        if (this.ruleEngineHelper.getYouTubeDomains().contains(domain))
        {
          // We give them the IP to the restricted YouTube domain
          String safeDomain = handleYouTubeRequest(domain, this.ruleEngineHelper.getYouTubeLevel());

          logHelper.logDebug(TAG, "Handle a youtube request, safe domain: " + safeDomain);

          long totalTime = System.currentTimeMillis() - domainStartedAt;
          logHelper.logRequest(this.context, domain, categoryCode, 7, totalTime);
          return safeDomain;
        }
      }
      outputTotalTime("YouTube", runIndividualTime);

      // If always allow whitelist is enabled, we allow if on whitelist and return
      runIndividualTime = System.currentTimeMillis();
      if (this.ruleEngineHelper.alwaysAllowWhitelist())
      {
        if (this.ruleEngineHelper.getWhitelist().contains(domain))
        {
          logHelper.logDebug(TAG, "Whitelist always on and " + domain + " is on it, forwarding");
          long totalTime = System.currentTimeMillis() - domainStartedAt;

          logHelper.logRequest(this.context, domain, categoryCode, 2, totalTime);
          return null;
        }
      }
      outputTotalTime("always allow whitelist", runIndividualTime);

      // If always allow background is enabled and domain is in the background domain list, allow it through
      runIndividualTime = System.currentTimeMillis();
      if (this.ruleEngineHelper.alwaysAllowBackground())
      {

          if (this.ruleEngineHelper.getBackgroundDomains().contains(domain))
          {
            logHelper.logDebug(TAG, "Background domain, " + domain + " allowing through...");

            long totalTime = System.currentTimeMillis() - domainStartedAt;
            logHelper.logRequest(this.context, domain, categoryCode, 7, totalTime);
            return null;
          }

      }
      outputTotalTime("background domains", runIndividualTime);

      // Check if all is blocked, if so, we don't care about filtering the rest
      runIndividualTime = System.currentTimeMillis();
      // Runs after the always-allow lists, so those still pass when everything else is denied.
      if (this.ruleEngineHelper.denyAll())
      {
        logHelper.logDebug(TAG, "All Requests denied!! Domain: " + domain);
        long totalTime = System.currentTimeMillis() - domainStartedAt;

        logHelper.logRequest(this.context, domain, categoryCode, 8, totalTime);
        return this.blockIP;
      }
      outputTotalTime("deny all", runIndividualTime);


      runIndividualTime = System.currentTimeMillis();
      // Check if time is blocked off
      if (this.ruleEngineHelper.enableSchedule())
      {
        if (this.currentTimeBlocked())
        {
          logHelper.logDebug(TAG, "Time is currently blocked, killing " + domain);
          long totalTime = System.currentTimeMillis() - domainStartedAt;

          logHelper.logRequest(this.context, domain, categoryCode, 10, totalTime);
          return this.blockIP;
        }
      }
      outputTotalTime("schedule check", runIndividualTime);


      // Check if whitelisted, if so, forward
      runIndividualTime = System.currentTimeMillis();
      // Only reached when the schedule did not block, so this whitelist cannot override blocked
      // times.
      if (this.ruleEngineHelper.getWhitelist().contains(domain))
      {
        logHelper.logDebug(TAG, domain + " is on the whitelist, forwarding");

        long totalTime = System.currentTimeMillis() - domainStartedAt;
        logHelper.logRequest(this.context, domain, categoryCode, 2, totalTime);
        return null;
      }
      outputTotalTime("whitelisted", runIndividualTime);


      // We check if it's blacklisted
      runIndividualTime = System.currentTimeMillis();
      if (this.ruleEngineHelper.getBlacklist().contains(domain))
      {
        logHelper.logDebug(TAG, domain + " is on the blacklist, killing  block ip: " + this.blockIP);
        long totalTime = System.currentTimeMillis() - domainStartedAt;

        logHelper.logRequest(this.context, domain, categoryCode, 1, totalTime);
        return this.blockIP;
      }
      outputTotalTime("blacklisted", runIndividualTime);

      runIndividualTime = System.currentTimeMillis();
      // Example: "mail.example.co.uk" gives top private domain "example.co.uk"; removing it leaves
      // "mail.", so the full name is also kept in recursiveDomain. For "example.com" nothing is
      // left, so topLevelDomain is the domain and recursiveDomain stays empty.
      String topLevelDomain = domain;
      String recursiveDomain = "";
      // isValid is checked first because InternetDomainName.from rejects invalid names with an
      // exception.
      if( InternetDomainName.isValid(domain) && InternetDomainName.from(domain).isUnderPublicSuffix() )
      {
        topLevelDomain = InternetDomainName.from(domain).topPrivateDomain().toString();
        if( domain.replaceAll( topLevelDomain, "" ).length() > 0 )
        {
          recursiveDomain = domain;
        }
        else
        {
          topLevelDomain = domain;
        }
      }
      else if(! InternetDomainName.isValid( domain ) )
      {
        logHelper.logInfo(TAG, "Domain was invalid: " + domain);
      }
      else {
        logHelper.logDebug(TAG, "Domain not under public suffix");
      }
      // We check if it's app domain blacklisted
      if (this.ruleEngineHelper.getAppDomainBlackList().contains(topLevelDomain) || (!recursiveDomain.equals( "" ) && this.ruleEngineHelper.getAppDomainBlackList().contains( recursiveDomain ) ) )
      {
        logHelper.logDebug(TAG, topLevelDomain + " is on the app domain blacklist, ending");
        long totalTime = System.currentTimeMillis() - domainStartedAt;

        // Logs the top private domain rather than the full name.
        logHelper.logRequest(this.context, topLevelDomain, categoryCode, 9, totalTime);
        return this.blockIP;
      }

      outputTotalTime("app domain blacklist", runIndividualTime);

      System.currentTimeMillis();
      runIndividualTime = System.currentTimeMillis();
      // Domain isn't in any list, decide by its category code

      logHelper.logDebug(TAG, "Domain cat code: " + categoryCode);

      // Blocked types: 3 only for codes 0 and -1, 5 otherwise; for example -2 with
      // denyUncategorized on gives 5, and 12 on the category blacklist gives 5.
      if ((categoryCode <= 0 && this.ruleEngineHelper.denyUncategorized())
              || this.ruleEngineHelper.getCategoryBlacklist().contains(categoryCode))
      {
        logHelper.logDebug(TAG, "Category request blocked: " + domain + ", Category Code: " + categoryCode);
        long totalTime = System.currentTimeMillis() - domainStartedAt;

        int blockReqType = 5;
        if (categoryCode == 0 || categoryCode == -1)
        {
          blockReqType = 3;
        }

        logHelper.logRequest(this.context, domain, categoryCode, blockReqType, totalTime);
        return this.blockIP;
      }
      else if (categoryCode >= 1)
      {
        logHelper.logDebug(TAG, "Category request allowed: " + domain + ", Category Code: " + categoryCode);

        long totalTime = System.currentTimeMillis() - domainStartedAt;
        logHelper.logRequest(this.context, domain, categoryCode, 6, totalTime);
        return null;
      }
      else if (categoryCode <= 0)
      {
        logHelper.logDebug(TAG, "Uncategorized request allowed: " + domain);

        long totalTime = System.currentTimeMillis() - domainStartedAt;
        // If we got here, we're last resorting it to allow
        logHelper.logRequest(this.context, domain, categoryCode, 4, totalTime);
        return null;
      }
      outputTotalTime("category check", runIndividualTime);

      // Fallback: log the request as passed through and allow it
      long totalTime = System.currentTimeMillis() - domainStartedAt;
      logHelper.logRequest(this.context, domain, categoryCode, 7, totalTime);

    }
    catch (Exception e)
    {
      logHelper.logError(TAG, "Something broke when tying to filter domain...");
      if (Fabric.isInitialized())
        Crashlytics.logException(e);

      e.printStackTrace();
    }
    return null;
  }

  /**
   * Compares case-insensitively and drops one leading dot from the listed entry. Example:
   * "Ads.Example.com" against ".example.com" matches through the "." + listed suffix, while
   * "badexample.com" does not, since a dot must precede the entry. Null or empty entries never
   * match.
   */
  private static boolean matchesDomain(String domain, String listedDomain)
  {
    if (listedDomain == null || listedDomain.isEmpty())
    {
      return false;
    }
    String host = domain.toLowerCase(Locale.ROOT);
    String listed = listedDomain.toLowerCase(Locale.ROOT);
    if (listed.startsWith("."))
    {
      listed = listed.substring(1);
    }
    return host.equals(listed) || host.endsWith("." + listed);
  }

  /**
   * A slot missing from the schedule, or a null schedule, raises NullPointerException when unboxed
   * or dereferenced, which is caught and treated as not blocked.
   */
  private boolean currentTimeBlocked()
  {
    Map<String, Boolean> userSchedule = this.ruleEngineHelper.getUserSchedule();
    try {
      return userSchedule.get(this.getFormattedSearchTime());
    }
    catch (NullPointerException e)
    {
      return false;
    }
  }

  /**
   * Builds half-hour slot keys in the configured time zone, with the weekday named in the default
   * locale and hours not zero-padded. Example in English: Monday 09:10 gives "monday_9", and 14:45
   * gives "monday_14_30".
   */
  private String getFormattedSearchTime()
  {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(this.ruleEngineHelper.getTimeZone()), Locale.getDefault());
    String weekday = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).toLowerCase();
    int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
    int minutes = calendar.get(Calendar.MINUTE);

    String formattedTime;
    if (minutes < 30)
    {
      formattedTime = weekday + "_" + hourOfDay;
    }
    else
    {
      formattedTime = weekday + "_" + hourOfDay + "_30";
    }

    return formattedTime;
  }

  /**
   * Substrings are tested in order google, bing, youtube, so the first one present picks the host.
   * The resolved address string of that host is returned; a failed lookup gives null.
   */
  private String handleSafeSearchRequest(String domain)
  {
    String safeDomain = null;

    // InetAddress.getByName performs a blocking name lookup on the calling thread.
    if(domain.contains("google"))
    {
      safeDomain = "forcesafesearch.google.com";
    }
    else if(domain.contains("bing"))
    {
      safeDomain = "strict.bing.com";
    }
    else if(domain.contains("youtube"))
    {
      safeDomain = "restrict.youtube.com";
    }
    else
    {
      return null;
    }

    try
    {
      InetAddress inetAddress = InetAddress.getByName(safeDomain );
      return inetAddress.getHostAddress();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Returns the resolved address of the restricted-mode host for level 1 or 2.
   */
  private String handleYouTubeRequest(String domain, int youTubeLevel)
  {
    String safeDomain = null;

    switch(youTubeLevel)
    {
      // Other levels stay null
      case 1 :
        // Moderate Level YouTube Restricted Mode
        safeDomain = "restrictmoderate.youtube.com";
        break;

      case 2 :
        // Strict Level YouTube Restricted Mode
        safeDomain = "restrict.youtube.com";
        break;
    }

    try
    {
      InetAddress inetAddress = InetAddress.getByName(safeDomain);
      return inetAddress.getHostAddress();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Reports the time since startTime only when outputTiming is true; otherwise it does nothing.
   */
  private void outputTotalTime(String eventName, long startTime)
  {
    if (this.outputTiming)
    {
      long timeDiff = System.currentTimeMillis() - startTime;
      logHelper.logDebug(TIME_TAG, "Event " + eventName + " took " + timeDiff + "ms");
    }
  }

  /**
   * Fetches rules and background domains only when the helper reports they are needed, then copies
   * the block address into blockIP. The returned empty string is not used by the code here.
   */
  private class InitLoadTask extends AsyncTask<String, String, String>
  {

    protected String doInBackground(String... url)
    {

      if (ruleEngineHelper.needRules())
      {
        ruleEngineHelper.loadRules();
      }
      if (ruleEngineHelper.needBackgroundDomains())
      {
        ruleEngineHelper.loadBackgroundDomains();
      }

      blockIP = ruleEngineHelper.getBlockIP();



      return "";
    }
  }
}
