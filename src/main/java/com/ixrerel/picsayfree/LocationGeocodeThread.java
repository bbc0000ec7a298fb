/*
 * Looks up place names for a TextLocation's latitude and longitude off the UI thread and posts
 * them back through the location's handler. run asks the Geocoder for at most one address. It
 * gathers locality, country, a "locality, country" pair, the address lines and several finer or
 * broader area names into a list without repeats. It then sends message 1 with arg1 a string
 * resource id (0 when names were found) and obj the names array or null. The TextLocation also
 * serves as the Geocoder's Context.
 */
package com.ixrerel.picsayfree;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class LocationGeocodeThread extends Thread
{
	final TextLocation location;

	LocationGeocodeThread(TextLocation location)
	{
		this.location = location;
	}

	@Override
	public final void run()
	{
		final TextLocation location = this.location;
		Geocoder geocoder = new Geocoder(this.location);
		List<Address> list;

		String[] names = null;
		int message = 0;
		try {
			list = geocoder.getFromLocation(location.latitude, location.longitude, 1);
			if (list != null) {
				ArrayList<String> nameList = new ArrayList<String>();
				String locality;
				String country;

				for (Address address : list) {
					locality = address.getLocality();
					if (locality != null)
						nameList.add(locality);
					country = address.getCountryName();
					if (country != null) {
						// A country already in the list is set to null, so the combined "locality,
						// country" entry below is only added when the country was new.
						if (!nameList.contains(country))
							nameList.add(country);
						else
							country = null;
					}
					if (locality != null && country != null)
						nameList.add(locality + ", " + country);
					for (int i = 0, max = address.getMaxAddressLineIndex(); i <= max; i++) {
						String line = address.getAddressLine(i);
						if (!nameList.contains(line))
							nameList.add(line);
					}
					country = address.getAdminArea();
					if (country != null && !nameList.contains(country))
						nameList.add(country);
					country = address.getFeatureName();
					if (country != null && !nameList.contains(country))
						nameList.add(country);
					country = address.getSubAdminArea();
					if (country != null && !nameList.contains(country))
						nameList.add(country);
					country = address.getThoroughfare();
					if (country != null && !nameList.contains(country))
						nameList.add(country);
				}
				final int size = nameList.size();
				if (size > 0) {
					String[] arr = new String[size];
					for (int i = 0; i < size; i++)
						arr[i] = nameList.get(i);
					names = arr;
				}
			}
		} catch (IOException ia) {
			// A geocoder I/O failure leaves names null and reports the please_wait string; the
			// no_location_info fallback below applies only when no message was set.
			message = R.string.please_wait;
		}
		if (names == null && message == 0)
			message = R.string.no_location_info;
		location.handler.sendMessage(location.handler.obtainMessage(1, message, 0, names));
	}
}
