-- Schema of the asset database market.db that AssetDatabase (SQLiteAssetHelper) opens.
-- The build makes the file with: sqlite3 market.db < market.db.sql
-- Tables and columns are those of kz.albevo.sdk.database.Contractor, the SDK's queries and
-- ContentValues, and the app's common_parameters table. The rows come from the sync.

-- Categories (Contractor.CategoryColumns).
CREATE TABLE category (
    _id INTEGER PRIMARY KEY,
    category_id INTEGER NOT NULL,
    category_name TEXT,
    category_version INTEGER,
    category_updated_at TEXT,
    category_label TEXT,
    category_label_kaz TEXT,
    category_label_eng TEXT
);

-- Sections, groups of categories and sections (Contractor.SectionColumns).
CREATE TABLE section (
    _id INTEGER PRIMARY KEY,
    section_id INTEGER NOT NULL,
    section_name TEXT,
    section_version INTEGER,
    section_updated_at TEXT,
    section_label TEXT,
    section_label_kaz TEXT,
    section_label_eng TEXT
);

-- Children of a section in their order; category_type is 'CATEGORY' or 'SECTION'
-- (Contractor.SectionCategoryColumns).
CREATE TABLE section_category (
    _id INTEGER PRIMARY KEY,
    section_id INTEGER NOT NULL,
    category_id INTEGER NOT NULL,
    category_type TEXT NOT NULL,
    section_position INTEGER
);

-- Parameters with their validators and HTML values as JSON text
-- (Contractor.ParameterColumns and HtmlValueColumns).
CREATE TABLE parameter (
    _id INTEGER PRIMARY KEY,
    parameter_id INTEGER NOT NULL,
    parameter_label TEXT,
    parameter_label_kaz TEXT,
    parameter_label_eng TEXT,
    parameter_validator TEXT,
    parameter_version INTEGER,
    parameter_updated_at TEXT,
    parameter_name TEXT,
    parameter_type TEXT,
    parameter_form_label TEXT,
    parameter_required INTEGER,
    parameter_parent_id INTEGER,
    parameter_has_dependents INTEGER,
    parameter_is_moderated INTEGER,
    html_value_type TEXT,
    html_value_element TEXT,
    element_search TEXT,
    html_value_values TEXT
);

-- Dependent parameters: dependent_id is shown for parameter_id when it has the value dependent_key
-- (Contractor.DependentColumns).
CREATE TABLE dependent (
    _id INTEGER PRIMARY KEY,
    parameter_id INTEGER NOT NULL,
    dependent_id INTEGER NOT NULL,
    dependent_key TEXT
);

-- Parameter ids of a category for a sort type, comma-joined in their order in parameter_id
-- (Contractor.SortColumns).
CREATE TABLE sort (
    _id INTEGER PRIMARY KEY,
    sort_type_id INTEGER NOT NULL,
    category_id INTEGER NOT NULL,
    parameter_id TEXT
);

-- Phone number masks such as '+7 (###) ###-##-##' (Contractor.PhoneRuleColumns).
CREATE TABLE phone_rule (
    _id INTEGER PRIMARY KEY,
    phone_rule_id INTEGER,
    phone_rule_format TEXT,
    phone_rule_country TEXT,
    phone_rule_region TEXT,
    phone_rule_description TEXT
);

-- Parameters the app adds to every category (kz.dalteto.database.MarketContractor); an insert of a
-- stored id replaces its row.
CREATE TABLE common_parameters (
    _id INTEGER PRIMARY KEY,
    parameter_id INTEGER NOT NULL UNIQUE
);
