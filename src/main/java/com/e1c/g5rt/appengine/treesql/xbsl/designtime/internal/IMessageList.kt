/*
 * Declares the localized message texts for query literal diagnostics and labels.
 * LocalizableFactory builds one implementation of this interface, which the companion stores and
 * getInstance returns. Each method's @RuString holds its Russian template. The numbered
 * placeholders such as {0} and {1} line up with the method's parameters by position.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

import com.e1c.g5.i18n.Localizable
import com.e1c.g5.i18n.LocalizableFactory
import com.e1c.g5.i18n.RuString

/**
 * Список локализованных сообщений.
 */
@Localizable
interface IMessageList {

    /**
     * Специальный объект для доступа к сообщениям.
     */
    companion object {
        /**
         * Created once, when the companion initializes. The `as` cast narrows the factory result
         * to this interface and throws ClassCastException if the factory returns an object of
         * another type.
         */
        private val instance: IMessageList = LocalizableFactory.create(IMessageList::class.java) as IMessageList

        fun getInstance(): IMessageList = instance
    }

    @RuString("Тип \"{0}\" не поддерживается в языке запросов.")
    fun unsupported_type_in_query_language(typeName: String): String

    @RuString(
        "В качестве источника данных на основе коллекции могут использоваться только наследники \"{0}\", \"{1}\" не " +
            "является наследником."
    )
    /**
     * The template puts iterableName in {0} and typeName in {1}. Swapping the arguments would name
     * the wrong type as the required base.
     */
    fun value_based_sources_should_be_iterable_subclass(
        iterableName: String, typeName: String
    ): String

    @RuString(
        "В качестве источника данных на основе коллекции не может использоваться неизвестный тип."
    )
    /**
     * This template has no placeholder, so the method takes no arguments.
     */
    fun unknown_type_can_not_be_used_as_value_based_source(): String

    @RuString(
        "Тип \"{0}\" не содержит свойств с типами поддерживаемыми в языке запросов и не может использоваться в " +
            "качестве источника данных."
    )
    fun type_does_not_contain_supported_type_properties(typeName: String): String

    @RuString(
        "Тип \"{0}\" не может использоваться в качестве источника данных, т.к. не содержит свойств с совпадающими " +
            "именами и типами поддерживаемыми в языке запросов."
    )
    /**
     * Takes a single string for all the types. If several names are involved, they must already be
     * combined into that one argument.
     */
    fun types_does_not_contain_common_properties_with_supported_types(types: String): String

    @RuString(
        "Не уникальное имя временной таблицы \"{0}\"."
    )
    fun duplicate_temp_table_name(tableName: String): String

    @RuString(
        "Полное имя временной таблицы \"{0}\" совпадает с именем постоянной таблицы."
    )
    fun full_temp_table_name_conflicts_with_persistent(tableName: String): String

    @RuString("Структурный тип \"{0}\"")
    fun structural_type(typeName: String): String

    @RuString("Временная таблица \"{0}\"")
    fun temp_table(tableName: String): String

    /**
     * The table name fills the quoted {0} at the end of the sentence.
     */
    @RuString("Не поддерживается удаление из пакетных запросов на выборку данных временных таблиц \"{0}\", созданных вне этого запроса")
    fun drop_temp_tables_created_outside_batch_in_select_batch_not_allowed(tableName: String): String

    @RuString("Не поддерживаются пакетные запросы с несколькими запросами на выборку данных.")
    fun multiple_statements_with_selection_not_supported(): String
}
