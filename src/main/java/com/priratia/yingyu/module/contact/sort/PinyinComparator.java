/*
 * Orders users by their first-letter key. Equal keys tie first, then "@" sorts before every other
 * key and "#" after every other key, and any other keys compare as plain strings.
 */
package com.priratia.yingyu.module.contact.sort;

import com.priratia.yingyu.bean.User;

import java.util.Comparator;

public class PinyinComparator implements Comparator<User> {


    @Override
    public int compare(User o1, User o2) {

        //这里主要是用来对ListView里面的数据根据ABCDEFG...来排序
        if (o1.getFirstLetter().equals(o2.getFirstLetter())) {
            return 0;
        }
        if (o1.getFirstLetter().equals("@")
                || o2.getFirstLetter().equals("#")) {
            return -1;
        } else if (o1.getFirstLetter().equals("#")
                || o2.getFirstLetter().equals("@")) {
            return 1;
        } else {
            return o1.getFirstLetter().compareTo(o2.getFirstLetter());
        }
    }

}
