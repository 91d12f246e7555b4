/*
 * Fetches a fresh copy of a given user on a background thread and wraps the outcome in a Response,
 * holding either the updated user or an error. No result is cached, so every start runs a new
 * fetch through forceLoad.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.ServerResponseException;

public class CurrentUserLoader extends AsyncTaskLoader<Response<User>>{

    private final User mUser;

    public CurrentUserLoader(@NonNull Context context, @NonNull User user) {
        super(context);
        mUser = user;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public Response<User> loadInBackground() {
        Response<User> result;
        // A null from updateUser is the only failure signal here. It becomes a
        // ServerResponseException that names the id of the user passed in.
        User user = mUser.updateUser();
        if (user == null) {
            result = new Response<>(
                    new ServerResponseException("Error occurred while retrieving user with id=" + mUser.id)
            );
        } else {
            result = new Response<>(user);
        }
        return result;
    }
}
