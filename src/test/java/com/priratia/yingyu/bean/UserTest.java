/*
 * Checks how User picks its index letter from nickname, then name, and how PinyinComparator orders
 * users by that letter.
 */
package com.priratia.yingyu.bean;

import static org.junit.Assert.assertEquals;

import com.priratia.yingyu.module.contact.sort.PinyinComparator;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UserTest {

    /**
     * Sets the three public fields directly, so each case can leave any of them null or empty.
     */
    private static User user(String nickname, String name, String phone) {
        User u = new User();
        u.nickname = nickname;
        u.name = name;
        u.phone = phone;
        return u;
    }

    /** Contact lists sort by the display name's letter: pinyin initial, latin letter, else "#" last. */
    @Test
    public void firstLetterSortsContacts() {
        User zhang = user("张三", null, "13800000001");
        User bob = user(null, "bob", "13800000002");
        // An empty nickname counts as absent here: the letter L comes from the name.
        User li = user("", "李四", "13800000003");
        // The phone never supplies a letter, so a user with only a phone gets "#" just like one
        // with nothing at all.
        User phoneOnly = user(null, null, "13800000004");
        User nothing = user(null, null, null);
        assertEquals("Z", zhang.getFirstLetter());
        assertEquals("B", bob.getFirstLetter());
        assertEquals("L", li.getFirstLetter());
        assertEquals("#", phoneOnly.getFirstLetter());
        assertEquals("#", nothing.getFirstLetter());

        List<User> users = new ArrayList<User>(Arrays.asList(phoneOnly, zhang, li, bob));
        // From the order #, Z, L, B the sort must give B, L, Z and then "#", so "#" ranks after
        // every letter.
        Collections.sort(users, new PinyinComparator());
        assertEquals(Arrays.asList(bob, li, zhang, phoneOnly), users);
    }
}
