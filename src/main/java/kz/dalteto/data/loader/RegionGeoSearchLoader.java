/*
 * Fetches the regions within a given distance of a coordinate pair on a background thread and
 * returns them wrapped in a Response. Callers build the arguments with createBundle, the
 * constructor checks them and copies them into fields, and loadInBackground passes those fields to
 * the market API client. Nothing is cached, so each start sends a new request.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.net.MalformedURLException;
import java.util.List;

import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.Region;

public class RegionGeoSearchLoader extends AsyncTaskLoader<Response<List<Region>>> {

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String DISTANCE = "distance";

    private double mLatitude;
    private double mLongitude;
    private int mDistanceKm;

    /**
     * Throws IllegalArgumentException when the bundle is null or lacks any of the three keys,
     * because getDouble and getInt would otherwise return zero and the search would run around
     * coordinate 0,0.
     */
    public RegionGeoSearchLoader(Context context, Bundle args) {
        super(context);
        if (args == null) {
            throw new IllegalArgumentException("args cannot be null");
        }
        if (!args.containsKey(LATITUDE)) {
            throw new IllegalArgumentException("args have to have latitude key");
        }
        if (!args.containsKey(LONGITUDE)) {
            throw new IllegalArgumentException("args have to have longitude key");
        }
        if (!args.containsKey(DISTANCE)) {
            throw new IllegalArgumentException("args have to have distance key");
        }
        mLatitude = args.getDouble(LATITUDE);
        mLongitude = args.getDouble(LONGITUDE);
        mDistanceKm = args.getInt(DISTANCE);
    }

    public static Bundle createBundle(double latitude, double longitude, int distanceKm) {
        Bundle args = new Bundle();
        args.putDouble(LATITUDE, latitude);
        args.putDouble(LONGITUDE, longitude);
        args.putInt(DISTANCE, distanceKm);
        return args;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Always forces a load, so a restart repeats the request instead of redelivering an
        // earlier result.
        forceLoad();
    }

    @Override
    public Response<List<Region>> loadInBackground() {
        Response<List<Region>> response;
        try {
            response = MarketApiClient.getMarketInstance().getRegionGeoSearch(mLatitude, mLongitude, mDistanceKm);
        } catch (MalformedURLException | ServerResponseException | AuthenticationException | NoConnectionException e) {
            response = new Response<>(e);
        }
        return response;
    }
}
