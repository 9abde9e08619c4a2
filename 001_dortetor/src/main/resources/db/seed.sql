-- The least data a first run needs: the managers group (id 1) and its user "admin"/"admin" (PWD2 '',
-- LoginServlet compares it too),
-- the central warehouse (pharmacy 0) and one pharmacy, settings row of pharmacy 0, lookups,
-- shelf 1, a measure name and the nomenclature ids of the change requests.
-- OBJECT_CENTRAL/LICENCE_CENTRAL are created and filled by the app on its first connection.
SET NAMES utf8mb4;
SET SESSION sql_mode = CONCAT(@@sql_mode, ',NO_AUTO_VALUE_ON_ZERO');
INSERT INTO app_user_central (ID, GROUP_ID, NAME, PWD, PWD2, COMMENT) VALUES
  (1, NULL, 'Управители', NULL, NULL, ''), (2, 1, 'admin', 'admin', '', '');
INSERT INTO pharmacy (ID, NAME, LAST_ARCHIVE_NUM) VALUES (0, 'Централ', 0), (1, 'Аптека 1', 0);
INSERT INTO company_data (PHARM_ID, NAME, PHARMACY_NAME) VALUES (0, 'Централ', 'Централ');
INSERT INTO shelf (ID, NAME, PHARM_ID) VALUES (1, 'Неизвестен', 0);
INSERT INTO measure_name (ID, NAME, SHORT_NAME) VALUES (1, 'опаковка', 'оп.'), (2, 'брой', 'бр.');
INSERT INTO article_group (ID, NAME, MAX_OVERRATE, DEFAULT_DISCOUNT, TICKET_GROUP, DEFAULT_NZOK_DISCOUNT, CUSTOM_CARDS_DISCOUNT)
  VALUES (0, 'Без група', 0, 0, 2, 0, 0);
INSERT INTO producer (ID, NAME, IS_ACTIVE) VALUES (0, 'Изберете производител', 'T');
INSERT INTO n_drug_type (ID, NAME) VALUES (1, 'Обикновено');
INSERT INTO n_nzok_group (ID, NAME) VALUES (1, 'A'), (2, 'B'), (3, 'C');
INSERT INTO n_prescription_type (ID, NAME) VALUES (1, 'Обикновена рецепта'), (2, 'Протокол');
INSERT INTO n_product_group (ID, NAME) VALUES (1, 'Лекарства'), (2, 'Медицински изделия');
INSERT INTO n_medical_article_type (ID, NAME) VALUES (1, 'Друго');
INSERT INTO n_delivery_type (ID, NAME) VALUES (1, 'Свободна продажба'), (2, 'НЗОК'), (3, 'Консигнация');
INSERT INTO n_del_payment_type (ID, NAME) VALUES (1, 'В брой'), (2, 'По банка');
INSERT INTO n_payment_type (ID, NAME) VALUES (1, 'В брой'), (2, 'По банка');
INSERT INTO n_sale_type (ID, NAME) VALUES (1, 'Свободна продажба'), (2, 'НЗОК');
INSERT INTO n_inv_cor_type (ID, NAME) VALUES (1, 'Брак'), (5, 'Връщане на консигнация');
INSERT INTO nomenclature (ID, NAME, DISPLAY_NAME) VALUES (1, 'ARTICLE', 'Стоки'), (2, 'ARTICLE_GROUP', 'Групи стоки'),
  (3, 'SUPPLIER', 'Доставчици'), (4, 'PRODUCER', 'Производители'), (5, 'MEASURE_NAME', 'Мерни единици'), (6, 'sql_data', 'Команди');
INSERT INTO nom_action (ID, DISPLAY_NAME) VALUES (1, 'Добавяне'), (2, 'Промяна'), (3, 'Изтриване');
