package kz.albevo.sdk.api.models.jsonparsing;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.favorite.Favorite;
import kz.albevo.sdk.api.models.AdditionalInfo;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.ApiCredential;
import kz.albevo.sdk.api.models.ApsPrice;
import kz.albevo.sdk.api.models.BalanceOperation;
import kz.albevo.sdk.api.models.BalanceResponse;
import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.Comment;
import kz.albevo.sdk.api.models.Counter;
import kz.albevo.sdk.api.models.HtmlValue;
import kz.albevo.sdk.api.models.HtmlValuesDescriptor;
import kz.albevo.sdk.api.models.Mask;
import kz.albevo.sdk.api.models.NbViewsItem;
import kz.albevo.sdk.api.models.NbViewsResponse;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.PaymentMethod;
import kz.albevo.sdk.api.models.Section;
import kz.albevo.sdk.api.models.StartMessage;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.api.models.files.FileInAdv;
import kz.albevo.sdk.api.models.files.Photo;
import kz.albevo.sdk.api.models.files.Thumbnail;
import kz.albevo.sdk.api.models.search.SearchResponse;
import kz.albevo.sdk.api.models.validators.Validator;
import kz.albevo.sdk.api.models.validators.ValidatorFactory;
import kz.albevo.sdk.api.models.validators.ValidatorUnrecognizedException;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

/**
 * Holds only static members, so callers use it without creating an instance; its only state is the
 * two lazily created helpers, the ObjectMapper and the ValidatorFactory.
 */
public class JsonAPIParser {

    /**
     * Log tag built through Logger.makeLogTag and passed to every Logger.e call here: unknown
     * section child types, unrecognized validator names and favorite ids that do not parse.
     */
    private final static String TAG = Logger.makeLogTag("JsonAPIParser", "kt-sdk_");

    /**
     * Stays null until getObjectMapper first runs; after that the same mapper serves every
     * readTree call in the String overloads and the convertValue call in parseAdditionalInfo.
     */
    private static ObjectMapper objectMapper;

    /**
     * DATA_KEY is read by parsePrice and parseNbViewsData. The two view-count keys are read by
     * parseNbViewsItem, EXTRA_KEY by parsePrice and STATUS by parseStatus.
     */
    private final static String DATA_KEY = "data";
    private final static String NB_VIEWS_KEY = "nb_views";
    private final static String NB_PHONE_VIEWS_KEY = "nb_phone_views";
    private final static String EXTRA_KEY = "extra";
    private static final String STATUS = "status";

    /**
     * Null until getValidatorFactory first runs; after that the one factory resolves every
     * validator name that parseValidator looks up.
     */
    @Nullable static private ValidatorFactory sValidatorFactory;

    //    Json parsing util
    public static ObjectMapper getObjectMapper() {
        // Creates the mapper on first use. ALLOW_UNQUOTED_FIELD_NAMES lets readTree accept text
        // such as {id:1}, whose field name has no quotes; with the feature off, Jackson rejects
        // that text with a parse exception.
        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
            objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        }
        return objectMapper;
    }

    /**
     * Parses the text into a tree and delegates. Malformed text surfaces as the IOException thrown
     * by readTree, before any Category is built.
     */
    public static Category parseCategory(String rawData) throws IOException {
        JsonNode categoryNode = getObjectMapper().readTree(rawData);
        return parseCategory(categoryNode);
    }

    /**
     * Reads each field on its own, so a missing or JSON-null field only leaves its default.
     * Numbers go through asLong(-1), which also parses numeric text: {"id":"7","name":"cars"}
     * gives id 7, version -1, name cars and label "". labelEng and labelKaz default to null,
     * unlike name, label and updatedAt, which default to "", so callers must handle null language
     * labels.
     */
    public static Category parseCategory(JsonNode categoryNode) {
        long id = -1;
        JsonNode tempNode = categoryNode.get("id");
        if (isNotNull(tempNode)) {
            id = tempNode.asLong(-1);
        }
        long version = -1;
        tempNode = categoryNode.get("version");
        if (isNotNull(tempNode)) {
            version = tempNode.asLong(-1);
        }
        String name = "";
        tempNode = categoryNode.get("name");
        if (isNotNull(tempNode)) {
            name = tempNode.asText();
        }
        String label = "";
        tempNode = categoryNode.get("label");
        if (isNotNull(tempNode)) {
            label = tempNode.asText();
        }
        String labelEng = null;
        tempNode = categoryNode.get("labelEng");
        if (isNotNull(tempNode)) {
            labelEng = tempNode.asText();
        }
        String labelKaz = null;
        tempNode = categoryNode.get("labelKaz");
        if (isNotNull(tempNode)) {
            labelKaz = tempNode.asText();
        }
        String updatedAt = "";
        tempNode = categoryNode.get("updatedAt");
        if (isNotNull(tempNode)) {
            updatedAt = tempNode.asText();
        }

        return new Category(id, version, name, label, labelEng, labelKaz, updatedAt);
    }

    /**
     * Parses the text and delegates to the JsonNode overload, which accepts either an array or a
     * single object.
     */
    public static List<Category> parseCategoriesList(String rawData)
            throws IOException {
        JsonNode categoriesArray = getObjectMapper().readTree(rawData);
        return parseCategoriesList(categoriesArray);
    }

    /**
     * An array gives one Category per element, in array order; any other node is treated as one
     * category and wrapped, so the caller gets a list in both cases. Example: [{"id":1},{"id":2}]
     * gives two categories, while {"id":3} gives a list holding one.
     */
    public static List<Category> parseCategoriesList(JsonNode categoriesArray) {
        ArrayList<Category> categories;
        if (categoriesArray.isArray()) {
            categories = new ArrayList<>(categoriesArray.size());
            for (JsonNode categoryNode : categoriesArray) {
                categories.add(parseCategory(categoryNode));
            }
        } else {
            categories = new ArrayList<>();
            categories.add(parseCategory(categoriesArray));
        }
        return categories;
    }

    /**
     * Only an array produces entries. Any other node, including a single object, gives an empty
     * list, which differs from parseCategoriesList, where a single object is wrapped.
     */
    public static List<Section> parseSectionList(JsonNode sectionNode) {
        List<Section> sections = new ArrayList<>();
        if (sectionNode.isArray()) {
            for (JsonNode jsonNode : sectionNode) {
                sections.add(parseSection(jsonNode));
            }
        }
        return sections;
    }

    /**
     * Parses the text and delegates to the JsonNode overload, which also reads the nested
     * children.
     */
    public static Section parseSection(String rawData)
            throws IOException {
        JsonNode sectionNode = getObjectMapper().readTree(rawData);
        return parseSection(sectionNode);
    }

    /**
     * Reads the same fields with the same defaults as parseCategory and adds the children.
     * Children stay null when "children" is missing or JSON null. Otherwise
     * parseCategoriesListFromSection builds them, and it calls back into parseSection for nested
     * sections, so the depth of the result follows the depth of the JSON.
     */
    public static Section parseSection(JsonNode sectionNode) {
        long id = -1;
        JsonNode tempNode = sectionNode.get("id");
        if (isNotNull(tempNode)) {
            id = tempNode.asLong(-1);
        }
        long version = -1;
        tempNode = sectionNode.get("version");
        if (isNotNull(tempNode)) {
            version = tempNode.asLong(-1);
        }
        String name = "";
        tempNode = sectionNode.get("name");
        if (isNotNull(tempNode)) {
            name = tempNode.asText();
        }
        String label = "";
        tempNode = sectionNode.get("label");
        if (isNotNull(tempNode)) {
            label = tempNode.asText();
        }
        String labelEng = null;
        tempNode = sectionNode.get("labelEng");
        if (isNotNull(tempNode)) {
            labelEng = tempNode.asText();
        }
        String labelKaz = null;
        tempNode = sectionNode.get("labelKaz");
        if (isNotNull(tempNode)) {
            labelKaz = tempNode.asText();
        }
        String updatedAt = "";
        tempNode = sectionNode.get("updatedAt");
        if (isNotNull(tempNode)) {
            updatedAt = tempNode.asText();
        }
        List<Category> children = null;
        tempNode = sectionNode.get("children");
        if (isNotNull(tempNode)) {
            children = parseCategoriesListFromSection(tempNode);
        }

        return new Section(id, version, name, label, labelEng, labelKaz, updatedAt, children);
    }

    /**
     * Reads the "children" field of the whole parsed object. When that field is missing, get
     * returns null and the JsonNode overload turns it into an empty list.
     */
    public static List<Category> parseCategoriesListFromSection(String rawData)
            throws IOException {
        JsonNode tempNode = getObjectMapper().readTree(rawData).get("children");
        return parseCategoriesListFromSection(tempNode);
    }

    /**
     * Three outcomes: Java null gives an empty list, an array gives the parsed children, and any
     * other node, including an explicit JSON null or an object, gives null. Callers must handle
     * both the empty and the null result.
     */
    public static List<Category> parseCategoriesListFromSection(JsonNode childrenNode) {
        ArrayList<Category> categories;
        if (childrenNode == null) {
            categories = new ArrayList<>();
        } else if (childrenNode.isArray()) {
            categories = new ArrayList<>(childrenNode.size());
            for (JsonNode categoryNode : childrenNode) {
                // A child whose "type" is missing or null is skipped without a log. "category"
                // children go through parseCategory and "section" children through parseSection,
                // and both land in this list, so it mixes Category and Section objects. Example:
                // [{"type":"category","id":1},{"type":"x"},{"id":2}] gives one entry and one error
                // log.
                JsonNode tempType = categoryNode.get("type");
                if (isNotNull(tempType)) {
                    String type = tempType.asText();
                    if ("category".equals(type)) {
                        categories.add(parseCategory(categoryNode));
                    } else if ("section".equals(type)) {
                        categories.add(parseSection(categoryNode));
                    } else {
                        Logger.e(
                                TAG,
                                "Unknown type of child: " + type
                        );
                    }
                }
            }
        } else {
            categories = null;
        }
        return categories;
    }

    /**
     * Maps each row's id to its version. Null or non-array input gives an empty map. Each row must
     * carry both id and version, because they are read without a null check. If an id appears
     * twice, HashMap.put keeps the later row's version.
     */
    public static Map<Long, Long> parseCategoryVersions(JsonNode versionNode) {
        Map<Long, Long> versions = new HashMap<>();
        if (versionNode != null && versionNode.isArray()) {
            for (JsonNode versionRow : versionNode) {
                versions.put(versionRow.get("id").asLong(), versionRow.get("version").asLong());
            }
        }
        return versions;
    }

    /**
     * Parses the text and delegates to the JsonNode overload.
     */
    public static Parameter parseParameter(String rawData)
            throws IOException {
        JsonNode parameterNode = getObjectMapper().readTree(rawData);
        return parseParameter(parameterNode);
    }

    /**
     * Builds a Parameter from id, parent id, version, labels, flags, type, validators and an HTML
     * descriptor. Field names mix styles: "parent_id", "is_moderated" and "has_dependents" use
     * underscores, while "labelEng", "formLabel" and "updatedAt" use camel case, so each must
     * match the server exactly. Flags read through asBoolean(false), so a text or number that does
     * not convert leaves them false.
     */
    public static Parameter parseParameter(JsonNode parameterNode) {
        long id = -1;
        JsonNode tempNode = parameterNode.get("id");
        if (isNotNull(tempNode)) {
            id = tempNode.asLong(-1);
        }
        // A missing or non-numeric parent_id both give Parameter.DEFAULT_PARENT_ID, so callers
        // cannot tell those two cases apart.
        long parentId = Parameter.DEFAULT_PARENT_ID;
        tempNode = parameterNode.get("parent_id");
        if (isNotNull(tempNode)) {
            parentId = tempNode.asLong(Parameter.DEFAULT_PARENT_ID);
        }
        long version = -1;
        tempNode = parameterNode.get("version");
        if (isNotNull(tempNode)) {
            version = tempNode.asLong(-1);
        }
        String name = "";
        tempNode = parameterNode.get("name");
        if (isNotNull(tempNode)) {
            name = tempNode.asText();
        }
        String label = "";
        tempNode = parameterNode.get("label");
        if (isNotNull(tempNode)) {
            label = tempNode.asText();
        }
        String labelEng = null;
        tempNode = parameterNode.get("labelEng");
        if (isNotNull(tempNode)) {
            labelEng = tempNode.asText();
        }
        String labelKaz = null;
        tempNode = parameterNode.get("labelKaz");
        if (isNotNull(tempNode)) {
            labelKaz = tempNode.asText();
        }
        String formLabel = "";
        tempNode = parameterNode.get("formLabel");
        if (isNotNull(tempNode)) {
            formLabel = tempNode.asText();
        }
        String updatedAt = "";
        tempNode = parameterNode.get("updatedAt");
        if (isNotNull(tempNode)) {
            updatedAt = tempNode.asText();
        }
        boolean required = false;
        tempNode = parameterNode.get("required");
        if (isNotNull(tempNode)) {
            required = tempNode.asBoolean(false);
        }
        boolean moderated = false;
        tempNode = parameterNode.get("is_moderated");
        if (isNotNull(tempNode)) {
            moderated = tempNode.asBoolean(false);
        }
        boolean hasDependents = false;
        tempNode = parameterNode.get("has_dependents");
        if (isNotNull(tempNode)) {
            hasDependents = tempNode.asBoolean(false);
        }
        // The type text is mapped by Parameter.getParameterTypeByName; without a "type" field the
        // type stays UNKNOWN.
        Parameter.ParameterType type = Parameter.ParameterType.UNKNOWN;
        tempNode = parameterNode.get("type");
        if (isNotNull(tempNode)) {
            type = Parameter.getParameterTypeByName(tempNode.asText());
        }
        // The cast holds because the JsonNode overload of parseValidatorsList builds an ArrayList
        // on both of its branches. Unrecognized validator names are already dropped inside it.
        ArrayList<Validator> validators = null;
        tempNode = parameterNode.get("validators");
        if (isNotNull(tempNode)) {
            validators = (ArrayList<Validator>) parseValidatorsList(tempNode);
        }
        // Stays null when "html" is missing or JSON null; otherwise parseHtmlPresenterModel reads
        // element, type, values and elementSearch.
        HtmlValuesDescriptor htmlPresenter = null;
        tempNode = parameterNode.get("html");
        if (isNotNull(tempNode)) {
            htmlPresenter = parseHtmlPresenterModel(tempNode);
        }
        return new Parameter(
                id,
                parentId,
                version,
                name,
                label,
                labelEng,
                labelKaz,
                formLabel,
                updatedAt,
                required,
                moderated,
                hasDependents,
                type,
                validators,
                htmlPresenter
        );
    }

    /**
     * Same id-to-version mapping as parseCategoryVersions: null or non-array input gives an empty
     * map, rows need both fields, and a later duplicate id overwrites an earlier one.
     */
    public static Map<Long, Long> parseParameterVersions(JsonNode versionNode) {
        Map<Long, Long> versions = new HashMap<>();
        if (versionNode != null && versionNode.isArray()) {
            for (JsonNode versionRow : versionNode) {
                versions.put(versionRow.get("id").asLong(), versionRow.get("version").asLong());
            }
        }
        return versions;
    }

    /**
     * Parses the text and delegates to the JsonNode overload, which accepts an array or a single
     * object.
     */
    public static List<Parameter> parseParameterList(String rawData)
            throws IOException {
        JsonNode parameterListNode = getObjectMapper().readTree(rawData);
        return parseParameterList(parameterListNode);
    }

    /**
     * An array gives one Parameter per element in order; any other node is parsed as one parameter
     * and wrapped in a one-element list.
     */
    public static List<Parameter> parseParameterList(JsonNode parameterListNode) {
        ArrayList<Parameter> parameters;
        if (parameterListNode.isArray()) {
            parameters = new ArrayList<>(parameterListNode.size());
            for (JsonNode parameterNode : parameterListNode) {
                parameters.add(parseParameter(parameterNode));
            }
        } else {
            parameters = new ArrayList<>();
            parameters.add(parseParameter(parameterListNode));
        }
        return parameters;
    }

    /**
     * Reads the "parameters" field of a category node. If the field is missing, the result is an
     * empty list rather than null.
     */
    public static List<Parameter> parseParameterListFromCategory(JsonNode categoryNode) {
        JsonNode parametersNode = categoryNode.get("parameters");
        return parametersNode != null ? parseParameterList(parametersNode) : new ArrayList<Parameter>();
    }

    /**
     * Same as the JsonNode variant, but parses the category text first, so malformed text throws
     * IOException.
     */
    public static List<Parameter> parseParameterListFromCategory(String rawData)
            throws IOException {
        JsonNode parametersNode = getObjectMapper().readTree(rawData).get("parameters");
        return parametersNode != null ? parseParameterList(parametersNode) : new ArrayList<Parameter>();
    }

    /**
     * Parses the text and delegates. Entries are read as names, so the text is expected to be an
     * array of strings such as ["a","b"].
     */
    public static List<Validator> parseValidatorsList(String rawData)
            throws IOException {
        JsonNode validatorsArray = getObjectMapper().readTree(rawData);
        return parseValidatorsList(validatorsArray);
    }

    /**
     * An unrecognized name is caught, logged and skipped, so one bad entry does not stop the rest
     * and the result can be shorter than the input, or empty. A non-array node is treated as a
     * single validator name.
     */
    public static List<Validator> parseValidatorsList(JsonNode validatorsArray) {
        ArrayList<Validator> validators;
        if (validatorsArray.isArray()) {
            validators = new ArrayList<>(validatorsArray.size());
            for (JsonNode validatorNode : validatorsArray) {
                try {
                    validators.add(parseValidator(validatorNode));
                } catch (ValidatorUnrecognizedException e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        } else {
            validators = new ArrayList<>();
            try {
                validators.add(parseValidator(validatorsArray));
            } catch (ValidatorUnrecognizedException e) {
                Logger.e(TAG, e.getMessage());
            }
        }
        return validators;
    }

    /**
     * Parses the text and delegates. A bare JSON string such as "\"x\"" becomes a text node, which
     * parseValidator reads as the name.
     */
    public static Validator parseValidator(String rawData)
            throws IOException, ValidatorUnrecognizedException {
        JsonNode validatorNode = getObjectMapper().readTree(rawData);
        return parseValidator(validatorNode);
    }

    /**
     * The node's asText value is the validator name handed to the factory, which creates itself on
     * first use through getValidatorFactory. Java null raises IllegalArgumentException before any
     * lookup. A name the factory does not know comes back as ValidatorUnrecognizedException.
     */
    public static Validator parseValidator(JsonNode validatorNode)
            throws ValidatorUnrecognizedException {
        if(validatorNode == null){
            throw new IllegalArgumentException("You sent null validatorNode to create validator");
        }
        String validatorString = validatorNode.asText();
        return getValidatorFactory().getValidatorByName(validatorString);
    }

    /**
     * Joins the "name" field of each element with commas inside brackets. The field is
     * concatenated as a JsonNode, so its JSON text is used and string names keep their quotes.
     * Example: [{"name":"a"},{"name":"b"}] gives ["a","b"], text that parseValidatorsList can read
     * back. When Utils.isEmpty reports raw as empty, the result is [].
     */
    public static String composeValidatorList(String raw)
            throws IOException {
        String validator = "";
        if (!Utils.isEmpty(raw)) {
            JsonNode tempNode = getObjectMapper().readTree(raw);
            for (int i = 0; i < tempNode.size(); i++) {
                if (i > 0) {
                    validator += ",";
                }
                JsonNode tempRow = tempNode.get(i);
                validator += tempRow.get("name");
            }
        }
        return "[" + validator + "]";
    }

    /**
     * Parses the text and delegates to the JsonNode overload.
     */
    public static HtmlValuesDescriptor parseHtmlPresenterModel(String rawData)
            throws IOException {
        JsonNode htmlNode = getObjectMapper().readTree(rawData);
        return parseHtmlPresenterModel(htmlNode);
    }

    /**
     * element and type are mapped through HtmlValuesDescriptor's name lookups and stay UNKNOWN
     * when missing. values and elementSearch stay null when missing, so a descriptor can carry no
     * value list at all.
     */
    public static HtmlValuesDescriptor parseHtmlPresenterModel(JsonNode htmlNode) {
        HtmlValuesDescriptor.ElementType element = HtmlValuesDescriptor.ElementType.UNKNOWN;
        JsonNode tempNode = htmlNode.get("element");
        if (isNotNull(tempNode)) {
            element = HtmlValuesDescriptor.getElementTypeByName(tempNode.asText());
        }
        HtmlValuesDescriptor.ValueType type = HtmlValuesDescriptor.ValueType.UNKNOWN;
        tempNode = htmlNode.get("type");
        if (isNotNull(tempNode)) {
            type = HtmlValuesDescriptor.getValueTypeByName(tempNode.asText());
        }
        ArrayList<HtmlValue> htmlValues = null;
        tempNode = htmlNode.get("values");
        if (isNotNull(tempNode)) {
            // The cast holds because parseHtmlValues builds an ArrayList whenever it returns a
            // list; its null result is stored as is.
            htmlValues = (ArrayList<HtmlValue>) parseHtmlValues(tempNode);
        }
        String elementSearch = null;
        tempNode = htmlNode.get("elementSearch");
        if (isNotNull(tempNode)) {
            elementSearch = tempNode.asText();
        }

        return new HtmlValuesDescriptor(element, type, htmlValues, elementSearch);
    }

    /**
     * Parses the text and delegates to the JsonNode overload.
     */
    public static List<HtmlValue> parseHtmlValues(String rawData)
            throws IOException {
        JsonNode valuesNode = getObjectMapper().readTree(rawData);
        return parseHtmlValues(valuesNode);
    }

    /**
     * For an array, JSON-null elements are skipped, so [{"key":"a"},null] gives one value. A
     * single non-null node is wrapped in a one-element list. A JSON-null node gives null, not an
     * empty list, unlike most list parsers here.
     */
    public static List<HtmlValue> parseHtmlValues(JsonNode valuesNode) {
        ArrayList<HtmlValue> htmlValues = null;
        if (valuesNode.isArray()) {
            htmlValues = new ArrayList<>(valuesNode.size());
            for (JsonNode htmlValueNode : valuesNode) {
                if (isNotNull(htmlValueNode)) {
                    htmlValues.add(parseHtmlValue(htmlValueNode));
                }
            }
        } else {
            if(isNotNull(valuesNode)){
                htmlValues = new ArrayList<>();
                htmlValues.add(parseHtmlValue(valuesNode));
            }
        }
        return htmlValues;
    }

    /**
     * Parses the text and delegates to the JsonNode overload.
     */
    public static HtmlValue parseHtmlValue(String rawData)
            throws IOException {
        JsonNode valueNode = getObjectMapper().readTree(rawData);
        return parseHtmlValue(valueNode);
    }

    /**
     * Reads key and value, defaulting to "", and the optional additional, produced and
     * "auto.car.grbody" fields, defaulting to null. The dotted key is read as one literal field
     * name, not as a path into nested objects.
     */
    public static HtmlValue parseHtmlValue(JsonNode valueNode) {
        String key = "";
        JsonNode tempNode = valueNode.get("key");
        if (isNotNull(tempNode)) {
            key = tempNode.asText();
        }
        String value = "";
        tempNode = valueNode.get("value");
        if (isNotNull(tempNode)) {
            value = tempNode.asText();
        }
        String additional = null;
        tempNode = valueNode.get("additional");
        if (isNotNull(tempNode)) {
            additional = tempNode.asText();
        }
        String produced = null;
        tempNode = valueNode.get("produced");
        if (isNotNull(tempNode)) {
            produced = tempNode.asText();
        }
        String auto_car_grbody = null;
        tempNode = valueNode.get("auto.car.grbody");
        if (isNotNull(tempNode)) {
            auto_car_grbody = tempNode.asText();
        }
        // "parentId" wins, and "parent_id" is read only when the first is missing or JSON null.
        // Example: {"parent_id":5} gives "5", while {"parentId":3,"parent_id":5} gives "3". The id
        // is kept as text.
        String parentId = null;
        tempNode = valueNode.get("parentId");
        if (!isNotNull(tempNode)) {
            tempNode = valueNode.get("parent_id");
        }
        if (isNotNull(tempNode)) {
            parentId = tempNode.asText();
        }
        HashMap<String, Object> extra = null;
        tempNode = valueNode.get("extra");
        if (isNotNull(tempNode)) {
            extra = (HashMap<String, Object>) parseMap(tempNode);
        }
        // With a "rawValues" field, only that field is converted; otherwise the whole value node
        // is, so rawValues then also holds key, value and every other field. A rawValues that is
        // not an object gives an empty map through parseMap.
        Map<String, Object> rawValues = valueNode.has("rawValues")
                ? parseMap(valueNode.get("rawValues"))
                : parseMap(valueNode);

        return new HtmlValue(key, value, additional, produced, auto_car_grbody, parentId, extra, rawValues);
    }

    /**
     * Parses the text and delegates to the JsonNode overload.
     */
    public static SearchResponse parseSearchResponse(String rawData)
            throws IOException {
        JsonNode searchRequestResponseNode = getObjectMapper().readTree(rawData);
        return parseSearchResponse(searchRequestResponseNode);
    }

    /**
     * limit, offset and nbTotal default to 0 when missing but become -1 when present and not
     * numeric, so the two cases give different values. Each identifier goes through asLong(), so a
     * non-numeric entry becomes 0. Missing or non-array identifiers, and missing adverts, give
     * empty lists rather than null.
     */
    public static SearchResponse parseSearchResponse(JsonNode searchRequestResponseNode) {
        long limit = 0;
        JsonNode tempNode = searchRequestResponseNode.get("limit");
        if (isNotNull(tempNode)) {
            limit = tempNode.asLong(-1);
        }
        long offset = 0;
        tempNode = searchRequestResponseNode.get("offset");
        if (isNotNull(tempNode)) {
            offset = tempNode.asLong(-1);
        }
        long nbTotal = 0;
        tempNode = searchRequestResponseNode.get("nbTotal");
        if (isNotNull(tempNode)) {
            nbTotal = tempNode.asLong(-1);
        }
        List<Long> identifiers;
        tempNode = searchRequestResponseNode.get("identifiers");
        if (isNotNull(tempNode) && tempNode.isArray()) {
            identifiers = new ArrayList<>(tempNode.size());
            for (JsonNode node : tempNode) {
                identifiers.add(node.asLong());
            }
        } else {
            identifiers = new ArrayList<>();
        }
        List<Advertisement> advertisements;
        tempNode = searchRequestResponseNode.get("adverts");
        if (isNotNull(tempNode)) {
            advertisements = parseAdvertisementList(tempNode);
        } else {
            advertisements = new ArrayList<>();
        }

        return new SearchResponse(limit, offset, nbTotal, identifiers, advertisements);
    }

    /**
     * Public text entry point; after parsing it delegates to the private JsonNode overload.
     */
    public static List<Advertisement> parseAdvertisementList(String rawData)
            throws IOException {
        JsonNode advertisementListNode = getObjectMapper().readTree(rawData);
        return parseAdvertisementList(advertisementListNode);
    }

    /**
     * An array gives one Advertisement per element; any other node is parsed as a single advert
     * and wrapped in a one-element list.
     */
    private static List<Advertisement> parseAdvertisementList(JsonNode advertisementListNode) {
        ArrayList<Advertisement> advertisements;
        if (advertisementListNode.isArray()) {
            advertisements = new ArrayList<>(advertisementListNode.size());
            for (JsonNode advertisementNode : advertisementListNode) {
                advertisements.add(parseAdvertisement(advertisementNode));
            }
        } else {
            advertisements = new ArrayList<>();
            advertisements.add(parseAdvertisement(advertisementListNode));
        }
        return advertisements;
    }

    /**
     * Parses the text and delegates to the JsonNode overload.
     */
    public static Advertisement parseAdvertisement(String rawData)
            throws IOException {
        JsonNode advertisementNode = getObjectMapper().readTree(rawData);
        return parseAdvertisement(advertisementNode);
    }

    /**
     * Field names here are snake case ("storage_id", "updated_at", "system_data", "service_data"),
     * while the file list is read from "Files" with a capital F. storage_id text is mapped by
     * Storage.getStorageType and stays UNKNOWN when missing.
     */
    public static Advertisement parseAdvertisement(JsonNode advertisementNode) {
        long id = -1;
        JsonNode tempNode = advertisementNode.get("id");
        if (isNotNull(tempNode)) {
            id = tempNode.asLong(-1);
        }
        Storage storageId = Storage.UNKNOWN;
        tempNode = advertisementNode.get("storage_id");
        if (isNotNull(tempNode)) {
            storageId = Storage.getStorageType(tempNode.asText());
        }
        long version = -1;
        tempNode = advertisementNode.get("version");
        if (isNotNull(tempNode)) {
            version = tempNode.asLong(-1);
        }
        String updatedAt = "";
        tempNode = advertisementNode.get("updated_at");
        if (isNotNull(tempNode)) {
            updatedAt = tempNode.asText();
        }
        // Each of the three maps becomes an empty HashMap when its field is missing, so they are
        // never null. The casts hold because parseMap builds a HashMap on both of its branches.
        HashMap<String, Object> data;
        tempNode = advertisementNode.get("data");
        if (isNotNull(tempNode)) {
            data = (HashMap<String, Object>) parseMap(tempNode);
        } else {
            data = new HashMap<>();
        }
        HashMap<String, Object> system_data;
        tempNode = advertisementNode.get("system_data");
        if (isNotNull(tempNode)) {
            system_data = (HashMap<String, Object>) parseMap(tempNode);
        } else {
            system_data = new HashMap<>();
        }
        HashMap<String, Object> service_data;
        tempNode = advertisementNode.get("service_data");
        if (isNotNull(tempNode)) {
            service_data = (HashMap<String, Object>) parseMap(tempNode);
        } else {
            service_data = new HashMap<>();
        }
        // Files stay null when "Files" is missing. The last constructor argument is the whole
        // advert node serialized back to JSON text, kept alongside the parsed fields.
        ArrayList<FileInAdv> files = null;
        tempNode = advertisementNode.get("Files");
        if (isNotNull(tempNode)) {
            files = (ArrayList<FileInAdv>) parseFiles(tempNode);
        }

        return new Advertisement(
                id,
                storageId,
                version,
                updatedAt,
                data,
                system_data,
                service_data,
                files,
                advertisementNode.toString()
        );
    }

    /**
     * Reads the boolean "status" field with asBoolean(false). Jackson converts the text "true" and
     * non-zero integers to true, so {"status":1} gives true, while {"status":"yes"} or a missing
     * field gives false.
     */
    public static boolean parseStatus(JsonNode statusNode) {
        boolean status = false;
        JsonNode tempNode = statusNode.get(STATUS);
        if (isNotNull(tempNode)) {
            status = tempNode.asBoolean(false);
        }
        return status;
    }

    /**
     * Parses the text and delegates; the tree is expected to be an object of comments.
     */
    public static List<Comment> parseCommentList(String rawData) throws IOException {
        JsonNode commentNode = getObjectMapper().readTree(rawData);
        return parseCommentList(commentNode);
    }

    /**
     * Reads the comments from the values of an object's fields; the field names are ignored and
     * order follows the node's field order. An array node has no fields, so it gives an empty
     * list.
     */
    public static List<Comment> parseCommentList(JsonNode commentsNode) {
        List<Comment> comments = new ArrayList<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = commentsNode.fields(); it.hasNext(); ) {
            comments.add(parseComment(it.next().getValue()));
        }
        return comments;
    }

    /**
     * The restore delay comes from extra.re.after through getRestoreAfter. Each "data" field whose
     * value converts to an int becomes a service cost under its field name. asInt(-1) marks values
     * that do not convert, so {"up":100,"x":"abc"} stores only up=100, and a literal cost of -1 is
     * skipped too.
     */
    @NonNull
    public static ApsPrice parsePrice(JsonNode jsonNode) {
        ApsPrice apsPrice = new ApsPrice();
        JsonNode dataNode = jsonNode.get(DATA_KEY);
        JsonNode extraNode = jsonNode.get(EXTRA_KEY);
        long restoreAfter = getRestoreAfter(extraNode);
        apsPrice.setRestoreAvailableAfter(restoreAfter);
        if (isNotNull(dataNode)) {
            for (Iterator<Map.Entry<String, JsonNode>> it = dataNode.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> entry = it.next();
                int cost = entry.getValue().asInt(-1);
                if (cost != -1) {
                    apsPrice.putServiceCost(entry.getKey(), cost);
                }
            }
        }
        return apsPrice;
    }

    /**
     * Operations come from the "items" array; a missing or non-array "items" gives an empty list.
     * For limit, offset and nbTotal, has() is true even for JSON null, and asInt() on null gives
     * 0, so all three end up 0 when missing or null.
     */
    @NonNull
    public static BalanceResponse parseBalanceOperations(JsonNode jsonNode) {
        JsonNode dataNode = jsonNode.get("items");
        ArrayList<BalanceOperation> operations = new ArrayList<>();
        if (isNotNull(dataNode)) {
            JsonNode operationsArray = jsonNode.get("items");
            if (operationsArray.isArray()) {
                for (int i = 0; i < operationsArray.size(); i++) {
                    JsonNode operation = operationsArray.get(i);
                    BalanceOperation balanceOperation = parseBalanceOperation(operation);
                    operations.add(balanceOperation);
                }
            }
        }

        int limit = 0;
        int offset = 0;
        int total = 0;

        if (jsonNode.has("limit")) {
            limit = jsonNode.get("limit").asInt();
        }

        if (jsonNode.has("offset")) {
            offset = jsonNode.get("offset").asInt();
        }
        if (jsonNode.has("nbTotal")) {
            total = jsonNode.get("nbTotal").asInt();
        }

        return new BalanceResponse(limit, offset, total, operations);
    }

    /**
     * Maps one balance item. The sign is compared with BalanceOperation.POSITIVE_SIGN, and any
     * other value, or a missing sign, marks the operation negative. The amount is kept as text, so
     * the server's number format reaches the model unchanged. advert_id defaults to 0, while id
     * defaults to -1.
     */
    @NonNull
    public static BalanceOperation parseBalanceOperation(JsonNode value) {
        long id = -1;

        JsonNode tempNode = value.get("id");
        if (isNotNull(tempNode)) {
            id = tempNode.asLong(-1);
        }

        boolean isPositiv = false;

        tempNode = value.get("sign");
        if (isNotNull(tempNode)) {
            int sign = tempNode.asInt();
            if (sign == BalanceOperation.POSITIVE_SIGN) {
                isPositiv = true;
            } else {
                isPositiv = false;
            }
        }

        String sum = "";
        tempNode = value.get("amount");
        if (isNotNull(tempNode)) {
            sum = tempNode.asText();
        }

        String date = "";
        tempNode = value.get("created_at");
        if (isNotNull(tempNode)) {
            date = tempNode.asText();
        }

        String comment = "";
        tempNode = value.get("comment");
        if (isNotNull(tempNode)) {
            comment = tempNode.asText();
        }

        long advertId = 0;
        tempNode = value.get("advert_id");
        if (isNotNull(tempNode)) {
            advertId = tempNode.asLong();
        }

        String type = "";
        tempNode = value.get("type");
        if (isNotNull(tempNode)) {
            type = tempNode.asText();
        }

        return new BalanceOperation(id, isPositiv, sum, date, comment, advertId, type);
    }

    /**
     * Walks extra, then "re", then "after"; if any step is missing or JSON null,
     * ApsPrice.DEFAULT_AFTER is kept. Example: {"re":{"after":3600}} gives 3600, and a non-numeric
     * "after" also falls back to the default through asLong.
     */
    private static long getRestoreAfter(JsonNode extraNode) {
        long restoreAfter = ApsPrice.DEFAULT_AFTER;
        if (isNotNull(extraNode)) {
            JsonNode serviceNode = extraNode.get("re");
            if (isNotNull(serviceNode)) {
                JsonNode afterNode = serviceNode.get("after");
                if (isNotNull(afterNode)) {
                    restoreAfter = afterNode.asLong(ApsPrice.DEFAULT_AFTER);
                }
            }
        }
        return restoreAfter;
    }

    /**
     * Reads camel-case comment fields. The four ids default to -1, the text fields to "" and the
     * flags to false; asBoolean() without an argument also gives false for values it cannot
     * convert.
     */
    private static Comment parseComment(JsonNode commentNode) {
        long id = -1;
        JsonNode tempNode = commentNode.get("id");
        if (isNotNull(tempNode)) {
            id = tempNode.asLong(-1);
        }
        long objectId = -1;
        tempNode = commentNode.get("objectId");
        if (isNotNull(tempNode)) {
            objectId = tempNode.asLong(-1);
        }
        long userId = -1;
        tempNode = commentNode.get("userId");
        if (isNotNull(tempNode)) {
            userId = tempNode.asLong(-1);
        }
        long replyTo = -1;
        tempNode = commentNode.get("replyTo");
        if (isNotNull(tempNode)) {
            replyTo = tempNode.asLong(-1);
        }
        String name = "";
        tempNode = commentNode.get("name");
        if (isNotNull(tempNode)) {
            name = tempNode.asText();
        }
        String email = "";
        tempNode = commentNode.get("email");
        if (isNotNull(tempNode)) {
            email = tempNode.asText();
        }
        String content = "";
        tempNode = commentNode.get("content");
        if (isNotNull(tempNode)) {
            content = tempNode.asText();
        }
        String createdAt = "";
        tempNode = commentNode.get("createdAt");
        if (isNotNull(tempNode)) {
            createdAt = tempNode.asText();
        }
        String status = "";
        tempNode = commentNode.get("status");
        if (isNotNull(tempNode)) {
            status = tempNode.asText();
        }
        boolean isOwner = false;
        tempNode = commentNode.get("isOwner");
        if (isNotNull(tempNode)) {
            isOwner = tempNode.asBoolean();
        }
        boolean isVisible = false;
        tempNode = commentNode.get("isVisible");
        if (isNotNull(tempNode)) {
            isVisible = tempNode.asBoolean();
        }

        return new Comment(
                id,
                objectId,
                userId,
                replyTo,
                name,
                email,
                content,
                createdAt,
                status,
                isOwner,
                isVisible
        );
    }

    /**
     * Accepts an array of file objects, each carrying its own "id", or an object keyed by file id;
     * any other node gives an empty list. The counter stops reading after 500 files. Object keys
     * go through Long.parseLong, so a non-numeric key throws NumberFormatException out through
     * parseAdvertisement. An array element without an id makes parseFile return null, and that
     * null is added as is.
     */
    private static List<FileInAdv> parseFiles(JsonNode filesNode) {
        final int FILES_MAX_COUNT = 500;
        List<FileInAdv> files = new ArrayList<>(filesNode.size());
        int i = 0;
        if (filesNode.isArray()) {
            for (JsonNode fileNode : filesNode) {
                files.add(parseFile(fileNode));
                ++i;
                if (i == FILES_MAX_COUNT) {
                    break;
                }
            }
        } else if (filesNode.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> it = filesNode.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> entry = it.next();
                long id = Long.parseLong(entry.getKey());
                files.add(parseFile(entry.getValue(), id));
                ++i;
                if (i == FILES_MAX_COUNT) {
                    break;
                }
            }
        }
        return files;
    }

    /**
     * Takes the id from the element's own "id" field; without it the method returns null instead
     * of a FileInAdv.
     */
    private static FileInAdv parseFile(JsonNode fileNode) {
        JsonNode tempIdNode = fileNode.get("id");
        if (isNotNull(tempIdNode)) {
            return parseFile(fileNode, tempIdNode.asLong());
        } else {
            return null;
        }
    }

    /**
     * Picks the model by MIME type: a "mime-type" value starting with "image/" gives a Photo from
     * parsePhoto, and anything else, including a missing type, gives a plain FileInAdv. The test
     * is case-sensitive, so "image/png" gives a Photo while "IMAGE/PNG" does not.
     */
    private static FileInAdv parseFile(JsonNode fileNode, long id) {
        String mimeType = "";
        JsonNode tempNode = fileNode.get("mime-type");
        if (isNotNull(tempNode)) {
            mimeType = tempNode.asText();
        }
        String path = "";
        tempNode = fileNode.get("path");
        if (isNotNull(tempNode)) {
            path = tempNode.asText();
        }
        long size = 0;
        tempNode = fileNode.get("size");
        if (isNotNull(tempNode)) {
            size = tempNode.asLong();
        }

        if (mimeType.startsWith("image/")) {
            return parsePhoto(fileNode, id);
        } else {
            return new FileInAdv(id, mimeType, path, size);
        }
    }

    /**
     * Reads mime-type, path and size again, plus width, height and thumbnails. Sizes default to 0,
     * and thumbnails stay null when missing or not an array. Every thumbnail receives this photo's
     * id.
     */
    private static Photo parsePhoto(JsonNode fileNode, long id) {
        String mimeType = "";
        JsonNode tempNode = fileNode.get("mime-type");
        if (isNotNull(tempNode)) {
            mimeType = tempNode.asText();
        }
        String path = "";
        tempNode = fileNode.get("path");
        if (isNotNull(tempNode)) {
            path = tempNode.asText();
        }
        long size = 0;
        tempNode = fileNode.get("size");
        if (isNotNull(tempNode)) {
            size = tempNode.asLong();
        }
        long width = 0;
        tempNode = fileNode.get("width");
        if (isNotNull(tempNode)) {
            width = tempNode.asLong();
        }
        long height = 0;
        tempNode = fileNode.get("height");
        if (isNotNull(tempNode)) {
            height = tempNode.asLong();
        }
        ArrayList<Thumbnail> thumbnails = null;
        tempNode = fileNode.get("thumbnails");
        if (isNotNull(tempNode)) {
            thumbnails = (ArrayList<Thumbnail>) parseThumbnails(tempNode, id);
        }
        return new Photo(
                id,
                mimeType,
                path,
                size,
                width,
                height,
                thumbnails
        );
    }

    /**
     * A non-array node gives null rather than an empty list; otherwise there is one Thumbnail per
     * element, in order.
     */
    private static List<Thumbnail> parseThumbnails(JsonNode thumbsArrayNode, long id) {
        List<Thumbnail> thumbnails;
        if (!thumbsArrayNode.isArray()) {
            thumbnails = null;
        } else {
            thumbnails = new ArrayList<>(thumbsArrayNode.size());
            for (JsonNode tempThumbnail : thumbsArrayNode) {
                thumbnails.add(parseThumbnail(tempThumbnail, id));
            }
        }
        return thumbnails;
    }

    /**
     * path defaults to "" and width and height to 0. The id argument is the owning photo's id, not
     * a value read from the thumbnail JSON.
     */
    private static Thumbnail parseThumbnail(JsonNode tempThumbnail, long id) {
        String path = "";
        JsonNode tempNode = tempThumbnail.get("path");
        if (isNotNull(tempNode)) {
            path = tempNode.asText();
        }
        long width = 0;
        tempNode = tempThumbnail.get("width");
        if (isNotNull(tempNode)) {
            width = tempNode.asLong();
        }
        long height = 0;
        tempNode = tempThumbnail.get("height");
        if (isNotNull(tempNode)) {
            height = tempNode.asLong();
        }
        return new Thumbnail(id, path, width, height);
    }

    /**
     * Walks Counter.Status.values() in declaration order and looks each status up by its
     * lower-cased name, so the output follows enum order rather than JSON order. A status missing
     * from the JSON is left out. A present but non-numeric count becomes 0 through asLong(0); for
     * example {"live":"n/a"} gives LIVE with 0.
     */
    @NonNull
    public static List<Counter> parseCounters(JsonNode countersNode) {
        final Counter.Status[] statuses = Counter.Status.values();
        final List<Counter> counters = new ArrayList<>(statuses.length);
        for (Counter.Status status : statuses) {
            JsonNode tempNode = countersNode.get(status.nameLowerCased());
            if (isNotNull(tempNode) || status.equals(Counter.Status.LIVE)) {
                // the LIVE counter is always present, defaulting to zero
                counters.add(new Counter(status, isNotNull(tempNode) ? tempNode.asLong(0) : 0));
            }
        }
        return counters;
    }

    /**
     * Gives "" when "last_updated_at" is missing or JSON null; otherwise it returns the value as
     * text, unparsed.
     */
    public static String parseLastUpdatedTime(JsonNode favoriteJsonNode) {
        if (favoriteJsonNode.has("last_updated_at")) {
            JsonNode tempNode = favoriteJsonNode.get("last_updated_at");
            if (isNotNull(tempNode)) {
                return tempNode.asText();
            }
        }
        return "";
    }

    /**
     * Collects saved entries first and deleted entries after them. "saved" is walked with
     * elements(), so an array or an object of entries both work. "deleted" is walked with
     * fields(), so only its keys are used, as advert ids, and its values are ignored.
     */
    public static List<Favorite> parseFavoriteList(JsonNode favoriteJsonNode) {

        List<Favorite> list = new ArrayList<>();

        if (favoriteJsonNode.has("saved")) {
            JsonNode tempNode = favoriteJsonNode.get("saved");
            for (Iterator<JsonNode> advertIter = tempNode.elements(); advertIter.hasNext(); ) {
                JsonNode node = advertIter.next();
                Favorite favorite = parseFavorite(node);
                if (favorite != null) {
                    list.add(favorite);
                }
            }
        }

        if (favoriteJsonNode.has("deleted")) {
            JsonNode tempNode = favoriteJsonNode.get("deleted");
            for (Iterator<Map.Entry<String, JsonNode>> advertIter = tempNode.fields(); advertIter.hasNext(); ) {
                Map.Entry<String, JsonNode> entry = advertIter.next();
                String key = entry.getKey();
                Favorite favorite = parseFavoriteWithDelete(key);
                if (favorite != null) {
                    list.add(favorite);
                }
            }
        }

        return list;
    }

    /**
     * advert_id is read as text and parsed with Long.parseLong, so both 42 and "42" give 42, while
     * a non-numeric id throws NumberFormatException to the caller. Fields that are missing leave
     * the values set by Favorite's constructor.
     */
    public static Favorite parseFavorite(JsonNode obj) {
        Favorite fav = new Favorite();


        if (isNotNull(obj.get("advert_id")) && isNotNull(obj.get("advert_id"))) {
            long id = Long.parseLong(obj.get("advert_id").asText());
            fav.setId(id);
        }

        if (isNotNull(obj.get("updated_at")) && isNotNull(obj.get("updated_at"))) {
            fav.setUpdatedAt(obj.get("updated_at").asText());
        }
        if (isNotNull(obj.get("note")) && isNotNull(obj.get("note"))) {
            fav.setNote(obj.get("note").asText());
        }

        return fav;
    }

    /**
     * Long.parseLong runs first, so a key that does not parse, such as "abc", leaves nothing set:
     * the error is logged and a Favorite with only its constructor values is returned, without the
     * deleted flag. A numeric key gives a deleted favorite with that id and an empty update time.
     */
    public static Favorite parseFavoriteWithDelete(String advertId) {
        Favorite fav = new Favorite();

        try {
            long id = Long.parseLong(advertId);
            fav.setDeleted(true);
            fav.setUpdatedAt("");
            fav.setId(id);
        } catch (NumberFormatException e) {
            Logger.e(TAG, "Error parsing favorite advert id " + advertId, e);
        }
        return fav;
    }

    /**
     * id and localProjectId are read as ints, defaulting to -1, and go straight into the
     * User.Builder constructor; the other fields are set afterwards. regionId is kept as text even
     * when the JSON holds a number. Without additionalInfo, an AdditionalInfo built from an empty
     * builder is used.
     */
    public static User parseUser(JsonNode jsonNode) {

        int id = -1;
        JsonNode tempNode = jsonNode.get("id");
        if (isNotNull(tempNode)) {
            id = tempNode.asInt();
        }

        int localProjectId = -1;
        tempNode = jsonNode.get("localProjectId");
        if (isNotNull(tempNode)) {
            localProjectId = tempNode.asInt();
        }

        String name = "";
        tempNode = jsonNode.get("name");
        if (isNotNull(tempNode)) {
            name = tempNode.asText();
        }

        String regionId = "";
        tempNode = jsonNode.get("regionId");
        if (isNotNull(tempNode)) {
            regionId = tempNode.asText();
        }

        String region = "";
        tempNode = jsonNode.get("region");
        if (isNotNull(tempNode)) {
            region = tempNode.asText();
        }

        boolean isActivated = false;
        tempNode = jsonNode.get("isActivated");
        if (isNotNull(tempNode)) {
            isActivated = tempNode.asBoolean();
        }

        String createdAt = "";
        tempNode = jsonNode.get("createdAt");
        if (isNotNull(tempNode)) {
            createdAt = tempNode.asText();
        }

        String email = "";
        tempNode = jsonNode.get("email");
        if (isNotNull(tempNode)) {
            email = tempNode.asText();
        }

        int balance = 0;

        tempNode = jsonNode.get("balance");
        if (isNotNull(tempNode)) {
            balance = tempNode.asInt();
        }

        AdditionalInfo additionalInfo;

        JsonNode additionalNode = jsonNode.get("additionalInfo");
        if (isNotNull(additionalNode)) {
            additionalInfo = parseAdditionalInfo(additionalNode);
        } else {
            additionalInfo = new AdditionalInfo.Builder().build();
        }

        User.Builder builder = new User.Builder(id, localProjectId);
        builder.setActivated(isActivated);
        builder.setCreatedAt(createdAt);
        builder.setUsername(name);
        builder.setRegion(region);
        builder.setRegionId(regionId);
        builder.setEmail(email);
        builder.setBalance(balance);
        builder.setAdditionalInfo(additionalInfo);

        return builder.build();
    }

    /**
     * Converts the node into a plain Map with convertValue, then reads each entry through
     * getValue, which keeps a value only when its Java type matches. So "isDisabled":"true", being
     * a String, falls back to false, and "phones" given as a JSON array becomes a List and falls
     * back to "". Numbers such as map_latitude must also arrive as JSON strings to be kept.
     */
    private static AdditionalInfo parseAdditionalInfo(@NonNull JsonNode jsonNode) {
        AdditionalInfo.Builder builder = new AdditionalInfo.Builder();
        final Map<Object, Object> additionalInfoMap = getObjectMapper().convertValue(jsonNode, Map.class);

        builder.setCreatedAt(getValue(String.class, "createdAt", "", additionalInfoMap));
        builder.setAddress(getValue(String.class, "address", "", additionalInfoMap));
        builder.setAlias(getValue(String.class, "alias", "", additionalInfoMap));
        builder.setBiography(getValue(String.class, "biography", "", additionalInfoMap));
        builder.setDisabled(getValue(Boolean.class, "isDisabled", false, additionalInfoMap));
        builder.setGender(getValue(String.class, "gender", "", additionalInfoMap));
        builder.setMapLatitude(getValue(String.class, "map_latitude", "", additionalInfoMap));
        builder.setMapLongitude(getValue(String.class, "map_longitude", "", additionalInfoMap));
        builder.setMapZoom(getValue(String.class, "map_zoom", "", additionalInfoMap));
        builder.setBiography(getValue(String.class, "biography", "", additionalInfoMap));
        builder.setName(getValue(String.class, "name", "", additionalInfoMap));
        builder.setProfileLink(getValue(String.class, "profileLink", "", additionalInfoMap));
        builder.setProfileLogo(getValue(String.class, "profileLogo", "", additionalInfoMap));
        builder.setWhatsapp(getValue(String.class, "whatsapp-phones", "", additionalInfoMap));
        builder.setViberPhones(getValue(String.class, "viber-phones", "", additionalInfoMap));
        builder.setPhones(getValue(String.class, "phones", "", additionalInfoMap));
        builder.setWebsite(getValue(String.class, "website", "", additionalInfoMap));
        builder.setSkype(getValue(String.class, "skype", "", additionalInfoMap));
        builder.setFacebook(getValue(String.class, "facebook", "", additionalInfoMap));
        builder.setVkontakte(getValue(String.class, "vk", "", additionalInfoMap));
        builder.setMailruAgent(getValue(String.class, "mailru-agent", "", additionalInfoMap));
        builder.setIcq(getValue(String.class, "icq", "", additionalInfoMap));
        return builder.build();
    }

    /**
     * An array gives one User per element in order; any other node is parsed as one user and
     * wrapped in a one-element list.
     */
    public static List<User> parseUsers(JsonNode jsonNode) {

        List<User> users = new ArrayList<>();
        if (jsonNode.isArray()) {

            for (Iterator<JsonNode> elements = jsonNode.elements(); elements.hasNext(); ) {
                users.add(parseUser(elements.next()));
            }

        } else {

            users.add(parseUser(jsonNode));

        }
        return users;
    }

    /**
     * Parses the text and delegates; the result can be null, as the annotation says.
     */
    @Nullable
    public static List<PaymentMethod> parsePaymentMethods(@NonNull String rawData)
            throws IOException {
        JsonNode paymentListNode = getObjectMapper().readTree(rawData);
        return parsePaymentMethods(paymentListNode);
    }

    /**
     * A non-array node gives null rather than an empty list. For each element, label, name and
     * formUrl default to "", successUrl and errorUrl to null, and price to
     * PaymentMethod.PRICE_INDEFINITE, both when missing and when not numeric.
     */
    @Nullable
    public static List<PaymentMethod> parsePaymentMethods(@NonNull JsonNode paymentListNode) {
        List<PaymentMethod> methods;
        if (!paymentListNode.isArray()) {
            methods = null;
        } else {
            methods = new ArrayList<>(paymentListNode.size());
            for (int i = 0; i < paymentListNode.size(); i++) {
                JsonNode payment = paymentListNode.get(i);
                String label = "";
                JsonNode tempNode = payment.get("label");
                if (isNotNull(tempNode)) {
                    label = tempNode.asText();
                }
                String name = "";
                tempNode = payment.get("name");
                if (isNotNull(tempNode)) {
                    name = tempNode.asText();
                }
                String formUrl = "";
                tempNode = payment.get("formUrl");
                if (isNotNull(tempNode)) {
                    formUrl = tempNode.asText();
                }
                String successUrl = null;
                tempNode = payment.get("successUrl");
                if (isNotNull(tempNode)) {
                    successUrl = tempNode.asText();
                }
                String errorUrl = null;
                tempNode = payment.get("errorUrl");
                if (isNotNull(tempNode)) {
                    errorUrl = tempNode.asText();
                }
                int price = PaymentMethod.PRICE_INDEFINITE;
                tempNode = payment.get("price");
                if (isNotNull(tempNode)) {
                    price = tempNode.asInt(PaymentMethod.PRICE_INDEFINITE);
                }
                methods.add(new PaymentMethod(label, name, formUrl, successUrl, errorUrl, price));
            }

        }
        return methods;
    }

    /**
     * Parses the text and delegates to the JsonNode overload.
     */
    @NonNull
    public static StartMessage parseUpdateMessage(String rawData)
            throws IOException {
        JsonNode messageNode = getObjectMapper().readTree(rawData);
        return parseUpdateMessage(messageNode);
    }

    /**
     * result defaults to "", while error, link, title and the two button labels default to null,
     * so callers must handle null on every field except result.
     */
    @NonNull
    public static StartMessage parseUpdateMessage(JsonNode jsonNode) {
        String result = "";
        JsonNode tempNode = jsonNode.get("result");
        if (isNotNull(tempNode)) {
            result = tempNode.asText();
        }
        String error = null;
        tempNode = jsonNode.get("error");
        if (isNotNull(tempNode)) {
            error = tempNode.asText();
        }
        String link = null;
        tempNode = jsonNode.get("link");
        if (isNotNull(tempNode)) {
            link = tempNode.asText();
        }
        String title = null;
        tempNode = jsonNode.get("title");
        if (isNotNull(tempNode)) {
            title = tempNode.asText();
        }
        String buttonOk = null;
        tempNode = jsonNode.get("button_ok");
        if (isNotNull(tempNode)) {
            buttonOk = tempNode.asText();
        }
        String buttonCancel = null;
        tempNode = jsonNode.get("button_cancel");
        if (isNotNull(tempNode)) {
            buttonCancel = tempNode.asText();
        }

        return new StartMessage(
                result,
                error,
                link,
                title,
                buttonOk,
                buttonCancel
        );
    }

    /**
     * Parses the text and delegates; the JsonNode overload throws when a field is missing.
     */
    @NonNull
    public static ApiCredential parseApiCredential(String content)
            throws IOException {
        JsonNode node = getObjectMapper().readTree(content);
        return parseApiCredential(node);
    }

    /**
     * Both userId and token must be present and non-null, or IllegalArgumentException is thrown
     * with the whole node's JSON text in its message. userId goes through asLong(), so non-numeric
     * text becomes 0 instead of raising an error.
     */
    @NonNull
    public static ApiCredential parseApiCredential(JsonNode node) {
        JsonNode userIdNode = node.get("userId");
        JsonNode tokenNode = node.get("token");
        if (isNotNull(userIdNode) && isNotNull(tokenNode)) {
            long userId = userIdNode.asLong();
            String token = tokenNode.asText();
            return new ApiCredential(token, userId);
        } else {
            throw new IllegalArgumentException("Expected userId and token, but received: "
                    + node.toString());
        }
    }

    /**
     * Only an ObjectNode yields entries; arrays, scalars and null nodes all give an empty mutable
     * HashMap. Each value goes through getRightNodeValue, which recurses into nested objects and
     * arrays. Example: {"a":1,"b":[true],"c":null} gives a=Integer 1, b=[Boolean true] and c=null.
     */
    protected static Map<String, Object> parseMap(JsonNode mapNode) {
        HashMap<String, Object> retVal;
        if (mapNode instanceof ObjectNode) {
            retVal = new HashMap<>(mapNode.size());
            Iterator<Map.Entry<String, JsonNode>> entryIterator
                    = mapNode.fields();
            while (entryIterator.hasNext()) {
                Map.Entry<String, JsonNode> entry = entryIterator.next();
                Object value = getRightNodeValue(entry.getValue());
                retVal.put(entry.getKey(), value);
            }
        } else {
            retVal = new HashMap<>();
        }
        return retVal;
    }

    /**
     * Mirrors parseMap for arrays: a non-array node gives an empty list, and each element is
     * converted by getRightNodeValue in order.
     */
    protected static List<Object> parseArray(JsonNode arrayNode) {
        ArrayList<Object> retArray;
        if (!arrayNode.isArray()) {
            retArray = new ArrayList<>();
        } else {
            retArray = new ArrayList<>(arrayNode.size());
            for (JsonNode node : arrayNode) {
                retArray.add(getRightNodeValue(node));
            }
        }
        return retArray;
    }

    //    Private utils method
    private static <T> T getValue(Class<?> cls, String key, T fallback, Map map) {
        Object obj = map.get(key);
        return (obj != null && cls.isAssignableFrom(obj.getClass()))
                ? (T) obj
                : fallback;
    }

    /**
     * Tests the node kinds in order and returns a plain Java value. Integers that fit an int are
     * parsed as IntNode, so they become Integer, and only larger ones become Long. JSON null
     * becomes Java null. Any kind not matched, such as a BigInteger or a binary node, is returned
     * as the JsonNode itself, so callers may still receive JsonNode values.
     */
    public static Object getRightNodeValue(JsonNode node) {
        Object o = node;
        if (node.isTextual()) {
            o = node.asText();
        } else if (node.isBoolean()) {
            o = node.asBoolean();
        } else if (node.isLong()) {
            o = node.asLong(-1);
        } else if (node.isInt()) {
            o = node.asInt(-1);
        } else if (node.isDouble()) {
            o = node.asDouble(-1);
        } else if (node.isObject()) {
            o = parseMap(node);
        } else if (node.isArray()) {
            o = parseArray(node);
        } else if (node.isNull()) {
            o = null;
            node = null;
        }
        return o;
    }

    /**
     * Treats both Java null, which get returns for a missing field, and an explicit JSON null node
     * as absent; every field reader here relies on it.
     */
    public static boolean isNotNull(JsonNode tempNode) {
        return (tempNode != null && !tempNode.isNull());
    }


    /**
     * Builds a map from each "data" field name, kept as a String, to an NbViewsItem. A missing or
     * JSON-null "data" gives an empty map inside the response.
     */
    public static NbViewsResponse parseNbViewsData(JsonNode jsonNode) {
        Map<String, NbViewsItem> dataMap = new HashMap<>();
        if (jsonNode.hasNonNull(DATA_KEY)) {
            JsonNode mapNode = jsonNode.get(DATA_KEY);
            dataMap = new HashMap<>(mapNode.size());
            Iterator<Map.Entry<String, JsonNode>> entryIterator
                    = mapNode.fields();
            while (entryIterator.hasNext()) {
                Map.Entry<String, JsonNode> entry = entryIterator.next();
                NbViewsItem value = parseNbViewsItem(entry.getValue());
                dataMap.put(entry.getKey(), value);
            }
        }

        return new NbViewsResponse(dataMap);
    }

    /**
     * Both "nb_views" and "nb_phone_views" must be present, because get is called without a null
     * check. Non-numeric values become 0 through asLong(0).
     */
    private static NbViewsItem parseNbViewsItem(JsonNode jsonNode) {
        return new NbViewsItem(jsonNode.get(NB_VIEWS_KEY).asLong(0), jsonNode.get(NB_PHONE_VIEWS_KEY).asLong(0));
    }

    /**
     * Only an array is read; an element without a non-null "format" is skipped, and any other node
     * gives an empty list.
     */
    @NonNull
    public static List<Mask> parseMasks(@NonNull JsonNode jsonNode) {
        final List<Mask> masks = new ArrayList<>();
        if (jsonNode.isArray()) {
            for (JsonNode node : jsonNode) {
                JsonNode formatNode = node.get("format");
                if (isNotNull(formatNode)) {
                    masks.add(new Mask(formatNode.asText()));
                }
            }
        }
        return masks;
    }

    /**
     * Creates the factory on first use and keeps it in sValidatorFactory, so every later validator
     * lookup reuses the same instance.
     */
    @NonNull
    private static ValidatorFactory getValidatorFactory() {
        if (sValidatorFactory == null) {
            sValidatorFactory = new ValidatorFactory();
        }
        return sValidatorFactory;
    }
}
