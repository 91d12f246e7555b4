package kz.albevo.sdk.api.models.search;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.albevo.sdk.api.APIClient;
import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.Section;
import kz.albevo.sdk.database.DatabaseManager;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

/**
 * Парсит параметры глубоких ссылок к параметрам запроса поиска
 */
public class DeepLinkingSearchHelper
{
  private static final String TAG = Logger.makeLogTag("DeepLinkingSearchHelper");

  private static final String HYPHEN_KEY = "-";
  private static final String UNDERSCORE_KEY = "_";
  private static final String PARAMS_PATTERN = HYPHEN_KEY + HYPHEN_KEY;
  private static final Pattern EQUALITY_SIGN_PATTERN = Pattern.compile(".+=(.+)");
  private static final Pattern QUERY_PARAM_DATA_PATTERN = Pattern.compile("\\[(.*?)\\]");
  private static final String AMPERSAND_KEY = "&";
  private static final String EQUAL_KEY = "=";
  @NonNull
  private SearchQueryBuilder mSearchQueryBuilder;

  /**
   * A null builder is replaced with a new one, so mSearchQueryBuilder is never null after
   * construction.
   */
  public DeepLinkingSearchHelper(@Nullable SearchQueryBuilder searchQueryBuilder)
  {
    mSearchQueryBuilder = (searchQueryBuilder == null) ? new SearchQueryBuilder() : searchQueryBuilder;
  }

  /**
   * Возвращает сконфигурированый {@link SearchQueryBuilder}
   *
   * @return строителя запроса
   */
  @NonNull
  public SearchQueryBuilder getSearchQueryBuilder()
  {
    return mSearchQueryBuilder;
  }

  /**
   * Добавляет переданные параметры из глубоких ссылок СЕО к {@link SearchQueryBuilder}
   *
   * @param parameterObjectMap содержит соопоставление код параметра->значение
   * @return сконфигурированый {@link SearchQueryBuilder}
   */
  @NonNull
  public SearchQueryBuilder addParamsFromSEO(@NonNull Map<Parameter, Object> parameterObjectMap)
  {
    for (Map.Entry<Parameter, Object> entry : parameterObjectMap.entrySet())
    {
      Parameter key = entry.getKey();
      // String.valueOf turns a null value into the text "null", which is then looked up like any
      // other value.
      String enValue = String.valueOf(entry.getValue());

      //преобразовываем английское значение в русский вариант
      final String ruValue = key.getHtmlValuesDescriptor().getHtmlValueByEnValue(enValue);
      // Values the descriptor can't map to a Russian value are logged and left out, and the
      // remaining entries are still processed.
      if (ruValue == null)
      {
        Logger.e(TAG, "Error parsing parameter", new IllegalArgumentException("ValueEn cant't be parsed " + enValue + " in parameter " + key.toString()));
        continue;
      }
      mSearchQueryBuilder.addToData(key.getName(), ruValue);
    }
    return mSearchQueryBuilder;
  }


  /**
   * Добавляет переданные параметры из глубоких ссылок к {@link SearchQueryBuilder}
   *
   * @param parameterObjectMap содержит соопоставление код параметра->значение
   * @return строитель запроса поиска
   */
  @NonNull
  public SearchQueryBuilder addParams(@NonNull Map<List<String>, Object> parameterObjectMap)
  {
    for (Map.Entry<List<String>, Object> entry : parameterObjectMap.entrySet())
    {
      addParamFromEntry(entry);
    }
    return mSearchQueryBuilder;
  }

  /**
   * Добавляет категорию к {@link SearchQueryBuilder}
   *
   * @param category може содержать <code>null</code>
   * @return строитель запроса поиска
   */
  @NonNull
  public SearchQueryBuilder addCategory(@Nullable Category category)
  {
    if (category == null)
    {
      return mSearchQueryBuilder;
    }
    else
    {
      // A section stands for several categories, so the ids of all its categories are added. Any
      // other category adds only its own id.
      if (category instanceof Section)
      {
        final List<Integer> categoryIdsBySectionId = APIClient.getInstance().getCategoryIdsBySectionId(category.getId());
        mSearchQueryBuilder.addCatIds(categoryIdsBySectionId);
      }
      else
      {
        mSearchQueryBuilder.addCatId((int) category.getId());
      }
      return mSearchQueryBuilder;
    }
  }

  /**
   * Возвращает коллекцию содержащую соопоставлять код параметра с его значением
   *
   * @param path имеет формат p1=OtherPart&sc_p16[5060]=Revo&sc_p16[8286]=4WD&p13[>=150]=150&p13[<=270]=270
   * @return коллекцию соопоставлять код параметра с его строковым значением
   */
  @NonNull
  public Map<List<String>, Object> getParamsNamesMap(@NonNull String path)
  {
    // Keys are lists compared by content, so two segments giving the same name list keep only the
    // later value. A list must not change after it is put, or its hash no longer matches.
    Map<List<String>, Object> parametersObjectsMap = new HashMap<>();
    // A segment with no value after '=' is dropped without logging. A segment with a value but no
    // name is logged.
    for (String segment : path.split(AMPERSAND_KEY))
    {
      String value = parseValue(segment);
      if (value != null)
      {
        List<String> list = getParamNamesList(segment);
        if (list.isEmpty())
        {
          Logger.e(TAG, "Error parsing segment", new IllegalStateException("Error parsing segment " + segment + " from path " + path));
        }
        else
        {
          parametersObjectsMap.put(list, value);
        }
      }
    }
    return parametersObjectsMap;
  }

  /**
   * Возвращает коллекцию содержащую соопоставлять код параметра с его значением
   *
   * @param parametersListNames коллекция сроковых параметров
   * @return коллекцию соопоставлять код параметра с его строковым значением
   */
  @NonNull
  public Map<Parameter, Object> getParamsObjectsMap(Map<List<String>, Object> parametersListNames)
  {
    // Names are merged first, with three-part keys becoming nested maps, and only then resolved in
    // the database. Names with no stored parameter are logged and dropped.
    Map<String, Object> parametersObjectsMap = concatenateParamsNames(parametersListNames);
    Map<Parameter, Object> parameters = new HashMap<>();
    DatabaseManager dbManager = DatabaseManager.getInstance();
    for (Map.Entry<String, Object> parametersNamesMapEntry : parametersObjectsMap.entrySet())
    {
      String parameterName = parametersNamesMapEntry.getKey();
      if (parameterName != null)
      {
        Parameter parameter = dbManager.getParameter(parameterName);
        if (parameter == null)
        {
          Logger.e(TAG, "Error finding parameter with name " + parameterName, new IllegalStateException("Error finding parameter with name " + parameterName));
        }
        else
        {
          parameters.put(parameter, parametersNamesMapEntry.getValue());
        }
      }
    }
    return parameters;
  }

  /**
   * Ищет первую категорию по ее имени
   *
   * @param categoryName имя категори
   * @return категорию
   */
  @Nullable
  public Category getCategory(String categoryName)
  {
    DatabaseManager dbManager = DatabaseManager.getInstance();
    return dbManager.getCategory(categoryName);
  }

  /**
   * Ищет раздел по заданному имени
   *
   * @param sectionName имя раздела
   * @return раздел
   */
  @Nullable
  public Category getSection(String sectionName)
  {
    DatabaseManager dbManager = DatabaseManager.getInstance();
    Category category = dbManager.getSectionByName(sectionName);
    if (category != null)
    {
      // The cast relies on getSectionByName returning a Section. Its categories are loaded here,
      // so the returned section carries them.
      List<Category> categories = dbManager.getSectionCategories(category.getId());
      ((Section) category).setCategories(categories);
    }
    else
    {
      Logger.e(TAG, "Error parsing sectionName " + sectionName, new IllegalArgumentException("Error getting category with name " + sectionName));
    }
    return category;
  }


  /**
   * Возвращает коллекцию с параметром и его значением
   *
   * @return коллекции параметров
   */
  @SuppressWarnings("MagicNumber")
  @NonNull
  public Map<Parameter, Object> getSEOParamsMap(@NonNull String segment)
  {
    Map<Parameter, Object> parameters = new HashMap<>();

    // The segment must hold values joined by '_', then "--", then parameter ids joined by '-'. For
    // example, "a_b--5-7" gives 5 → "a" and 7 → "b". Without "--", segmentSplitted has only one
    // element.
    String[] segmentSplitted = segment.split(PARAMS_PATTERN);
    if (segmentSplitted.length < 2)
    {
      return parameters;
    }
    String[] paramsOfParams = segmentSplitted[0].split(UNDERSCORE_KEY);
    String[] params = segmentSplitted[1].split(HYPHEN_KEY);

    // When the number of values differs from the number of ids, nothing is paired and the map
    // stays empty.
    if (params.length == paramsOfParams.length)
    {
      DatabaseManager dbManager = DatabaseManager.getInstance();
      for (int index = 0; index < paramsOfParams.length; index++)
      {
        // An id that can't be converted becomes -1 and goes through the same lookup. Ids with no
        // stored parameter are logged and skipped.
        long id = getParameterId(params[index], -1);
        Parameter param = dbManager.getParameter(id);
        if (param == null)
        {
          Logger.e(TAG, "Error parsing parameter with id " + id, new IllegalArgumentException("Error getting parameter with id " + id));
        }
        else
        {
          parameters.put(param, paramsOfParams[index]);
        }
      }
    }

    return parameters;
  }

  /**
   * Folds name lists into one map keyed by parameter name. A three-part list becomes a nested map
   * keyed by its third element and is merged with any earlier nested map of that name: "[k][n][from]=1"
   * plus "[k][n][to]=9" give n → {from=1, to=9}. If the third element repeats, putAll keeps the
   * earlier value. Shorter lists store the value directly, and a later one replaces an earlier
   * one.
   */
  @NonNull
  private Map<String, Object> concatenateParamsNames(Map<List<String>, Object> parameters)
  {
    Map<String, Object> map = new HashMap<>();
    for (Map.Entry<List<String>, Object> entry : parameters.entrySet())
    {
      List<String> parseKeyList = entry.getKey();
      String key = getParameterName(parseKeyList);
      if (key == null)
      {
        Logger.e(TAG, "Error finding param name " + parseKeyList.toString(), new IllegalArgumentException("Cannot parce paremeter with name " + key + " Path is " + parseKeyList.toString()));
      }
      else
      {
        Object value = entry.getValue();
        if (parseKeyList.size() == 3)
        {
          Map<String, Object> valuesMap = new HashMap<>(1);
          String entryKey = parseKeyList.get(2);
          valuesMap.put(entryKey, value);
          if (map.get(key) instanceof Map)
          {
            // The cast requires the earlier entry for this name to come from a three-part list
            // too.
            Map<String, Object> mapValues = (Map<String, Object>) map.get(key);
            valuesMap.putAll(mapValues);
          }
          map.put(key, valuesMap);
        }
        else
        {
          map.put(key, value);
        }
      }
    }
    return map;
  }

  /**
   * The greedy pattern captures the text after the last '=' that still has text behind it. For
   * example, "p13[>=150]=150" gives "150", while "p1=" and "p1" give null.
   */
  @Nullable
  private String parseValue(String segment)
  {
    final Matcher matcherValue = EQUALITY_SIGN_PATTERN.matcher(segment);
    String value = null;
    try
    {
      if (matcherValue.find())
      {
        value = matcherValue.group(1);
      }
    }
    catch (IllegalStateException ex)
    {
      Logger.e(TAG, ex.getLocalizedMessage(), ex);
    }
    return value;
  }

  /**
   * Collects the content of every [...] group in order. The lazy match ends each group at its
   * first ']', so "x[a][b]=v" gives [a, b]. Without brackets, the part before '=' becomes the
   * single name.
   */
  @NonNull
  private List<String> getParamNamesList(@NonNull String segment)
  {
    List<String> queryParts = new ArrayList<>();
    Matcher match = QUERY_PARAM_DATA_PATTERN.matcher(segment);
    while (match.find())
    {
      queryParts.add(match.group(1));
    }
    int size = queryParts.size();
    if (size == 0)
    {
      queryParts = getSingleParam(segment);
    }
    return queryParts;
  }

  /**
   * Dispatches on list size. One name goes to addOneStringParam, two add a map entry keyed by the
   * first element, and three add a range bound named by the third element. Lists with no
   * resolvable name (empty or longer than three) leave the builder unchanged.
   */
  @Nullable
  private SearchQueryBuilder addParamFromEntry(@NonNull Map.Entry<List<String>, Object> entry)
  {
    List<String> paramNames = entry.getKey();
    int pathSize = paramNames.size();
    Object value = entry.getValue();
    String parameterName = getParameterName(paramNames);
    if (parameterName == null)
    {
      return mSearchQueryBuilder;
    }
    if (pathSize == 1)
    {
      addOneStringParam(parameterName, value, getSearchQueryBuilder());
    }
    else if (pathSize == 2)
    {
      String identifier = paramNames.get(0);
      mSearchQueryBuilder.addParameterToMap(identifier, parameterName, value);
    }
    else if (pathSize == 3)
    {
      String identifier = paramNames.get(0);
      String rangeIdentifier = paramNames.get(2);
      mSearchQueryBuilder.addToRange(identifier, parameterName, rangeIdentifier, value);
    }
    return mSearchQueryBuilder;
  }

  /**
   * This is a protected hook for single-name parameters. Here it leaves the builder as it is.
   */
  @NonNull
  protected SearchQueryBuilder addOneStringParam(@NonNull String parameterName, @NonNull Object value, @NonNull SearchQueryBuilder searchQueryBuilder)
  {
    return searchQueryBuilder;
  }

  @NonNull
  private List<String> getSingleParam(@NonNull String segment)
  {
    // split drops trailing empty strings, so only a segment made solely of '=' yields an empty
    // array.
    String[] oneTextParam = segment.split(EQUAL_KEY);
    List<String> paramsNames = new ArrayList<>();
    if (oneTextParam.length > 0)
    {
      paramsNames.add(getParameterName(oneTextParam[0]));
    }
    else
    {
      Logger.e(TAG, "Error parsing segment" + segment, new IllegalStateException("Error parsing segment " + segment));
    }
    return paramsNames;
  }

  /**
   * Protected so a subclass can map raw names. Here names pass through unchanged.
   */
  @NonNull
  protected String getParameterName(@NonNull String name)
  {
    return name;
  }

  /**
   * Преобразует код параметра из ссылки в число
   * Если невозможно преобразовать, то будет возвращен код ошибки
   *
   * @param queryParamName путь к параметру в ссылки
   * @param errorId        код ошибки использующейся в случый при  невозмоности преобразования
   * @return код параметра
   */
  private long getParameterId(Object queryParamName, long errorId)
  {
    // errorId is both the fallback passed to Utils.convertToLong and the result when it throws
    // NumberFormatException.
    long paramId = errorId;
    try
    {
      paramId = Utils.convertToLong(queryParamName, paramId);
    }
    catch (NumberFormatException ex)
    {
      Logger.e(TAG, ex.getLocalizedMessage(), ex);
    }
    return paramId;
  }


  /**
   * The name is the only element of a one-element list, or the second element of a two- or
   * three-element list. Any other size gives null.
   */
  @Nullable
  private String getParameterName(List<String> list)
  {
    int size = list.size();
    if (size == 1)
    {
      return getParameterName(list.get(0));
    }
    else if (size == 2 || size == 3)
    {
      return getParameterName(list.get(1));
    }
    return null;
  }
}
