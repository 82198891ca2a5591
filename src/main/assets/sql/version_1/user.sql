CREATE TABLE user_base (cst_no TEXT PRIMARY KEY, uuid TEXT, dev_tkn TEXT)
/
CREATE TABLE user_info (cst_no TEXT PRIMARY KEY, shop TEXT, birth TEXT, sex TEXT)
/
CREATE TABLE user_confirm (cst_no TEXT PRIMARY KEY, push INTEGER, agree INTEGER)
/
CREATE TABLE checkin (cst_no TEXT, check_in TEXT)
/
CREATE TABLE coupon_used_history (mess_sid INTEGER, shop_sid INTEGER, used_time TEXT)
/
CREATE TABLE favorite_coupon (mess_sid INTEGER PRIMARY KEY)
