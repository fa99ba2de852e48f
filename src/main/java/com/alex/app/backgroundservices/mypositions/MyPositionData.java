/*
 * Serializable snapshot of the device position. setLocation copies the coordinates and accuracy
 * from a Location and stamps them with the current device time, while the distance helpers measure
 * in metres with Location.distanceTo from this position to the stored old point or to any given
 * point. The latitude and longitude getters return 0 while Logger.debug_enabled is set, and every
 * distance here goes through them.
 */
package com.alex.app.backgroundservices.mypositions;

import android.location.Location;

import com.alex.app.models.Logger;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyPositionData implements Serializable {

    private double latitude;
    private double longitude;
    /**
     * The defaults of 0 mean isMeasureAbleMovement measures from latitude 0, longitude 0 until
     * these are assigned, and nothing in this class updates them.
     */
    public double oldLatitude = 0;
    public double oldLongitude = 0;

    public double accuracy;
    public String current_time = "";
    public String day = "";
    public Long epochTime = 0L;

    public void setLocation(Location location)
    {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.getAccuracy();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The timestamp is the time of this call, not the fix time carried by the Location, and
        // both strings use the default time zone.
        Date d = new Date();

        epochTime = d.getTime();
        current_time = sdf.format(d);
        day = dateFormat.format(d);

    }

    public double getLatitude() {
        if(Logger.debug_enabled)
        {
            return 0;
        }

        return this.latitude;
    }

    public double getLongitude() {
        if(Logger.debug_enabled)
        {
            return 0;
        }

        return this.longitude;
    }

    private void setDistance()
    {
        double lat1 = 30.1937575;
        double long1 = 71.4518374;
        Location l1 = new Location("point A");
        l1.setLatitude(lat1);
        l1.setLongitude(long1);

        Location l2 = new Location("point B");
        l2.setLatitude(this.getLatitude());
        l2.setLongitude(this.getLongitude());


        float distance = l1.distanceTo(l2);
        Logger.debug("distance: "+ distance);

        if(distance < 30000) {
            this.latitude = 39.9056181;
            this.longitude = 116.4598211;

        }
    }

     public boolean isMeasureAbleMovement()
     {
         Location newLocation = new Location("Point New");
         newLocation.setLatitude(this.getLatitude());
         newLocation.setLongitude(this.getLongitude());

         Location oldLocation = new Location("Point Old");
         oldLocation.setLatitude(this.oldLatitude);
         oldLocation.setLongitude(this.oldLongitude);

         float distance = newLocation.distanceTo(oldLocation);
         Logger.debug("request: uploadLocation measurement distance " + distance);
         // Movement counts only beyond 1000 metres; e.g. a point 800 m from the old one returns
         // false.
         return (distance > 1000);
     }

     public float distanceFrom(double lat, double lng)
     {
         Location current = new Location("Point A");
         current.setLatitude(getLatitude());
         current.setLongitude(getLongitude());

         Location target = new Location("Point B");
         target.setLatitude(lat);
         target.setLongitude(lng);


         return current.distanceTo(target);

     }
}
