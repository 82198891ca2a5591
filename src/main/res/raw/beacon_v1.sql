CREATE TABLE beacon_info (beacon_sid INTEGER PRIMARY KEY, shop_sid INTEGER, uuid TEXT, major INTEGER, minor INTEGER, lat REAL, lon REAL, interval_day INTEGER, interval_hour INTEGER)
/
CREATE TABLE beacon_state (shop_sid INTEGER PRIMARY KEY, shop_name TEXT, class_id INTEGER, interval_day INTEGER, interval_hour INTEGER, mess_stat INTEGER, regist TEXT NOT NULL, next_scan TEXT NOT NULL)
/
INSERT INTO beacon_info VALUES (1, 3, 'B9407F30-F5F8-466E-AFF9-25556B57FE6D', 100, 1, 35.6812, 139.7671, 0, 0)
/
INSERT INTO beacon_info VALUES (2, 4, 'B9407F30-F5F8-466E-AFF9-25556B57FE6D', 100, 2, 35.6896, 139.7006, 0, 0)
