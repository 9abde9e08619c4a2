/*
 * Fills a `NomFilter` with the searchable fields for one nomenclature type. `loadNomFilter` resets
 * the filter, then dispatches on `getNomType()` to a private loader. Each loader sets the
 * nomenclature's display name and appends `NomFilterField` entries to the filter's own field list.
 * Each entry pairs a value type and a user-facing label with the SQL column expression the filter
 * is applied to.
 */
package dortetor.controller;

import java.util.ArrayList;

import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.businessobjects.NomFilter;
import dortetor.businessobjects.NomFilterField;

public class NomFilterController {

    /**
     * Column expressions use the `a` alias, plus `an` for the `nzok_code` field, so the query that
     * consumes this filter must define both aliases. The ID is the only integer field.
     */
    private static void loadArticleNomFilter(NomFilter aNomFilter) {
        aNomFilter.setNomName("стоки");
        ArrayList<NomFilterField> aFields = aNomFilter.getFilterFields();
        aFields.add(new NomFilterField(DataObjectPropertyType.INTEGER, "Код", "a.id"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Наименование", "a.cyr_name"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Наименование (лат.)",
                                       "a.name"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Баркод 1", "a.barcode1"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Баркод 2", "a.barcode2"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "НЗОК код", "an.nzok_code"));
    }

    /**
     * Besides the name, every field is typed `FLOAT`, including `ticket_group`, so input for these
     * fields is handled as a number.
     */
    private static void loadArticleGroupNomFilter(NomFilter aNomFilter) {
        aNomFilter.setNomName("групи стоки");
        ArrayList<NomFilterField> aFields = aNomFilter.getFilterFields();
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Наименование", "ag.name"));
        aFields.add(new NomFilterField(DataObjectPropertyType.FLOAT, "Макс. надценка",
                                       "ag.max_overrate"));
        aFields.add(new NomFilterField(DataObjectPropertyType.FLOAT,
                                       "ТО в своб. продажби", "ag.default_discount"));
        aFields.add(new NomFilterField(DataObjectPropertyType.FLOAT,
                                       "ТО в рецепти НЗОК", "ag.default_nzok_discount"));
        aFields.add(new NomFilterField(DataObjectPropertyType.FLOAT, "Група кас. апарат",
                                       "ag.ticket_group"));
    }

    /**
     * Supplier fields, all strings, use the `s` alias and include a `sticker` column.
     */
    private static void loadSupplierNomFilter(NomFilter aNomFilter) {
        aNomFilter.setNomName("доставчици");
        ArrayList<NomFilterField> aFields = aNomFilter.getFilterFields();
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Наименование", "s.name"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Стикер", "s.sticker"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Адрес", "s.address"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Телефон", "s.tel"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "ЕИК", "s.bulstat"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "ИН по ДДС", "s.vat_id"));
    }

    /**
     * The same set as the supplier filter except `sticker`, using the `p` alias.
     */
    private static void loadProducerNomFilter(NomFilter aNomFilter) {
        aNomFilter.setNomName("производители");
        ArrayList<NomFilterField> aFields = aNomFilter.getFilterFields();
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Наименование", "p.name"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Адрес", "p.address"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Телефон", "p.tel"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "ЕИК", "p.bulstat"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "ИН по ДДС", "p.vat_id"));
    }

    /**
     * Two string fields on the `mn` alias, matching the `name` and `short_name` columns that
     * `MeasureNameController` reads and writes.
     */
    private static void loadMeasureNameNomFilter(NomFilter aNomFilter) {
        aNomFilter.setNomName("мерни единици");
        ArrayList<NomFilterField> aFields = aNomFilter.getFilterFields();
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Наименование", "mn.name"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Съкращение",
                                       "mn.short_name"));
    }

    /**
     * These column expressions carry no table alias, so they must resolve as plain column names in
     * the query that uses this filter.
     */
    private static void loadActionRequestNomFilter(NomFilter aNomFilter) {
        aNomFilter.setNomName("заявки за промяна на номенклатурата");
        ArrayList<NomFilterField> aFields = aNomFilter.getFilterFields();
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING,
                                       "Наименование в номенклатурата", "nom_object_name"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Обект", "request_sender"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Потребител",
                                       "request_user_name"));
        aFields.add(new NomFilterField(DataObjectPropertyType.STRING, "Забележка", "remark"));
    }

    /**
     * Types with no case here keep only the reset state, with no fields added.
     */
    public static void loadNomFilter(NomFilter aNomFilter) {
        // Clearing first keeps repeated loads from appending duplicate fields to the list.
        aNomFilter.reset(false);
        switch (aNomFilter.getNomType()) {
        case ARTICLE:
            loadArticleNomFilter(aNomFilter);
            break;
        case ARTICLE_GROUP:
            loadArticleGroupNomFilter(aNomFilter);
            break;
        case SUPPLIER:
            loadSupplierNomFilter(aNomFilter);
            break;
        case PRODUCER:
            loadProducerNomFilter(aNomFilter);
            break;
        case MEASURE_NAME:
            loadMeasureNameNomFilter(aNomFilter);
            break;
        case ACTION_REQUEST:
            loadActionRequestNomFilter(aNomFilter);
            break;
        default:
            break;
        }
    }

}
