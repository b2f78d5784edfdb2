/*
 * Appends device facts as name-value pairs to a list supplied by the caller: last known
 * coordinates, SIM operator codes, GSM cell id and area code, and the default locale. Each method
 * adds its keys even when no real value is available, using a placeholder instead.
 */
package com.evririo.lockscreen.plugins.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.evririo.lockscreen.utils.permissions.PermissionChecker;
import com.evririo.lockscreen.utils.transport.KeyValueEntry;
import com.evririo.lockscreen.utils.transport.NameValuePair;

import java.util.List;
import java.util.Locale;

/**
 * Adds device information data to a list of name-value pairs
 */
public final class DeviceInfoCollector
{
    /**
     * Adds the longitude and latitude of the newest last known location of all enabled providers,
     * or 0 when no location is known.
     */
    public static void addLocation(final List<NameValuePair> list, final Context appContext)
    {
        final LocationManager lm = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;
        // Only enabled providers are queried, and the newest fix by time wins. A null from a later
        // provider never replaces a known location, but a null first result is replaced by any
        // later fix.
        for(final String provider : lm.getProviders(true))
        {
            final Location l = lm.getLastKnownLocation(provider);
            if(bestLocation == null || l != null && l.getTime() > bestLocation.getTime())
            {
                bestLocation = l;
            }
        }

        // With no fix, both coordinates are sent as "0.0", the text String.valueOf gives for 0d.
        double longitude = 0d;
        double latitude = 0d;

        if(bestLocation != null)
        {
            longitude = bestLocation.getLongitude();
            latitude = bestLocation.getLatitude();
        }

        list.add(new KeyValueEntry("longitude", String.valueOf(longitude)));
        list.add(new KeyValueEntry("latitude", String.valueOf(latitude)));
    }

    /**
     * Method adds mcc and mnc values according to found SIM provider
     */
    public static void addSimInfo(final TelephonyManager tm, final List<NameValuePair> list)
    {
        String mcc = "";
        String mnc = "";
        final String simOperator = tm.getSimOperator();
        // An operator string of five or more characters is split after the third character, so
        // "12345" gives mcc "123" and mnc "45". Shorter or null strings give empty values.
        if(simOperator != null && simOperator.length() > 4)
        {
            mcc = simOperator.substring(0, 3);
            mnc = simOperator.substring(3);
        }
        list.add(new KeyValueEntry("mcc", mcc));
        list.add(new KeyValueEntry("mnc", mnc));
    }

    /**
     * Method adds the GSM cell id and location area code, or -1 when they are unavailable
     */
    public static void addCellInfo(final TelephonyManager tm, final List<NameValuePair> list)
    {
        int ci = -1;
        int lac = -1;
        // Without coarse location permission, the cell location is not read and both values stay
        // -1.
        if(PermissionChecker.getInstance().hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
        {
            final CellLocation cl = tm.getCellLocation();
            if(cl != null && cl instanceof GsmCellLocation)
            {
                try
                {
                    final GsmCellLocation gsmCellLocation = (GsmCellLocation)cl;
                    // Only the low 16 bits of the cell id are kept, so 0x12345 becomes 0x2345, and
                    // an unknown cid of -1 becomes 65535.
                    ci = gsmCellLocation.getCid() & 0xffff;
                    lac = gsmCellLocation.getLac();
                }
                catch(final Exception e)
                {
                    // On failure lac is reset, but ci keeps any value already computed.
                    lac = -1;
                }
            }
        }
        list.add(new KeyValueEntry("ci", String.valueOf(ci)));
        list.add(new KeyValueEntry("lac", String.valueOf(lac)));
    }

    public static void addLocale(final List<NameValuePair> list)
    {
        // Locale.toString gives forms such as en_US.
        final String defLocale = Locale.getDefault().toString();
        list.add(new KeyValueEntry("hs_lang", defLocale));
    }
}
