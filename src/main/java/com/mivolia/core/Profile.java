/*
 * Mutable holder of a user's profile data, all kept as strings, including the numeric-looking age,
 * height and weight. The fields are public as well as behind getters and setters, so both paths
 * read and change the same state.
 */
package com.mivolia.core;

public class Profile {

    public String name;
    public String age;
    public String height;
    public String weight;
    public String nameOfDentist;
    public String gender;

    /**
     * All six parameters are strings, so swapping two, such as height and weight, still compiles.
     */
    public Profile(String name, String age, String height, String weight, String nameOfDentist, String gender) {
        this.name = name;
        this.age = age;
        this.height = height;
        this.weight = weight;
        this.nameOfDentist = nameOfDentist;
        this.gender = gender;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getNameOfDentist() {
        return nameOfDentist;
    }

}
