package kz.albevo.sdk.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kz.albevo.sdk.api.APIClient;
import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.Mask;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.Section;
import kz.albevo.sdk.database.DatabaseManager;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.util.Logger;

/**
 * Copies the dictionaries from the server into the local database: categories, sections with
 * their children, the parameters of each category for search and for creation together with
 * their order, and the phone rules. Rows whose version is unchanged are left as they are.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = Logger.makeLogTag("SyncAdapter", "kt-sdk_");

    /**
     * The parameter sets kept per category: 1 for search, 2 for creation.
     */
    private static final int[] SORT_TYPE_IDS = {1, 2};

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        final APIClient client = APIClient.getInstance();
        final DatabaseManager database = DatabaseManager.getInstance();
        try {
            final List<Category> categories = client.getAllCategoriesFromServer();
            final Map<Long, Long> categoryVersions = database.getCategoryVersions();
            for (Category category : categories) {
                final Long version = categoryVersions.get(category.getId());
                if (version == null) {
                    database.setCategory(category);
                } else if (version != category.getVersion()) {
                    database.updateCategory(category);
                }
            }
            outputLog("Categories synced: " + categories.size());

            final Map<Long, Long> sectionVersions = database.getSectionVersions();
            final Set<Long> syncedSections = new HashSet<>();
            final List<Section> sections = client.getAllSectionsFromServer();
            for (int i = 0; i < sections.size(); i++) {
                // The top sections are the children of the root, id 0, where the category tree starts.
                database.updateOrInsertSectionCategory(0, sections.get(i).getId(), i, false);
                syncSection(database, sections.get(i), sectionVersions, syncedSections);
            }
            outputLog("Sections synced: " + syncedSections.size());

            final Set<Long> syncedParameters = new HashSet<>();
            for (Category category : categories) {
                for (int sortTypeId : SORT_TYPE_IDS) {
                    final List<Parameter> parameters = getParameters(category.getId(), sortTypeId);
                    if (parameters != null) {
                        final List<Long> parameterIds = new ArrayList<>(parameters.size());
                        for (Parameter parameter : parameters) {
                            if (syncParameter(database, parameter, syncedParameters)) {
                                parameterIds.add(parameter.getId());
                            }
                        }
                        database.setSortTypes(sortTypeId, category.getId(), parameterIds);
                    }
                }
            }
            outputLog("Parameters synced: " + syncedParameters.size());

            // A not-modified reply comes as a failed response, and the stored rules are kept.
            final Response<List<Mask>> phoneRules = client.getPhoneRuleMasks();
            if (phoneRules.isSuccess()) {
                database.deletePhoneRules();
                database.setPhoneRules(phoneRules.result);
                outputLog("Phone rules synced: " + phoneRules.result.size());
            }
        } catch (Exception e) {
            Logger.e(TAG, "Sync failed", e);
            outputLog("Sync failed: " + e.getMessage());
            syncResult.stats.numIoExceptions++;
        }
    }

    /**
     * Writes progress of the sync; subclasses may drop or redirect it.
     */
    protected void outputLog(@NonNull String message) {
        Logger.d(TAG, message);
    }

    /**
     * The parameters of a category in the given set from the server, or null when they could not
     * be loaded; the set stored for the category is then kept.
     */
    @Nullable
    protected List<Parameter> getParameters(long categoryId, int sortTypeId) {
        try {
            return APIClient.getInstance().getParameterListFromServer(categoryId, sortTypeId);
        } catch (Exception e) {
            Logger.w(TAG, "Parameters of category " + categoryId + " were not loaded", e);
            return null;
        }
    }

    /**
     * Stores a changed section again and links its children in their order; child sections are
     * synced the same way.
     */
    private void syncSection(DatabaseManager database, Section section, Map<Long, Long> versions, Set<Long> synced) {
        if (!synced.add(section.getId())) {
            return;
        }
        final Long version = versions.get(section.getId());
        if (version == null || version != section.getVersion()) {
            // Deleting the section also drops its child links, which are written again below.
            database.deleteSection(section.getId());
            database.setSection(section);
        }
        final List<Category> children = section.getCategories();
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                final Category child = children.get(i);
                final boolean isSection = child instanceof Section;
                database.updateOrInsertSectionCategory(section.getId(), child.getId(), i, !isSection);
                if (isSection) {
                    syncSection(database, (Section) child, versions, synced);
                }
            }
        }
    }

    /**
     * Stores a parameter once per sync, again only when its version changed. A parameter without
     * an HTML descriptor cannot be stored and is left out.
     */
    private boolean syncParameter(DatabaseManager database, Parameter parameter, Set<Long> synced) {
        if (parameter.getHtmlValuesDescriptor() == null) {
            outputLog("Parameter " + parameter.getId() + " has no html descriptor");
            return false;
        }
        if (synced.add(parameter.getId())) {
            final Parameter stored = database.getParameter(parameter.getId());
            if (stored == null || stored.getVersion() != parameter.getVersion()) {
                database.deleteParameter(parameter.getId());
                database.setParameter(parameter);
            }
        }
        return true;
    }
}
