package kz.albevo.sdk.auth;

/**
 * Credentials of the favorites database and its content provider.
 */
public interface FavoriteCredentials extends DatabaseCredentials {
}
