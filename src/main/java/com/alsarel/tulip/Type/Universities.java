/*
 * Holds the university list and finds an entry by id with a linear scan.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;
import java.util.Collections;

public class Universities implements TulipType
{
    public ArrayList<University> universities;

    private int getLatestID(){
        ArrayList<Integer> ids = new ArrayList<>();
        for (University university:universities){
            ids.add(university.id);
        }
        return Collections.max(ids);
    }

    public University getUniversityFromID(int id){
        // isEmpty is checked before getLatestID, whose Collections.max would throw on an empty
        // list; with ids {3,7,12}, ids 0 or 15 return null without a scan, while 7 is scanned and
        // found.
        if (id<1 || universities.isEmpty() || id>getLatestID()) return null;
        for (University university:universities){
            if (university.id==id) return university;
        }
        return null;
    }
}
