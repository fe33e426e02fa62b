/*
 * Plain holder for one recipe's name, id, date text, message, integer upper limit, image reference
 * and default flag, with a getter and setter for each and no checks.
 */
package com.draverio.iCelsius2.datamodel;

public class RecipeDataModel {


    private String recipeName;
    private int recipeId;
    /**
     * The date is kept as text; nothing here parses or checks its format.
     */
    private String  recipeDate;
    private String recipeMessage;
    /**
     * A whole-number limit with no unit stored alongside it; it stays 0 until set.
     */
    private int recipeUpperLimit;

    private String recipeImage;
    /**
     * Stays false until set, just as the id stays 0 and the string fields stay null.
     */
    private boolean defaultRecipe;


    public String getRecipeName() {
        return recipeName;
    }

    public void setRecipeName(String recipeName) {
        this.recipeName = recipeName;
    }

    public int getRecipeId() {
        return recipeId;
    }

    public void setRecipeId(int recipeId) {
        this.recipeId = recipeId;
    }

    public String getRecipeDate() {
        return recipeDate;
    }

    public void setRecipeDate(String recipeDate) {
        this.recipeDate = recipeDate;
    }

    public String getRecipeMessage() {
        return recipeMessage;
    }

    public void setRecipeMessage(String recipeMessage) {
        this.recipeMessage = recipeMessage;
    }

    public int getRecipeUpperLimit() {
        return recipeUpperLimit;
    }

    public void setRecipeUpperLimit(int recipeUpperLimit) {
        this.recipeUpperLimit = recipeUpperLimit;
    }


    public String getRecipeImage() {
        return recipeImage;
    }

    public void setRecipeImage(String recipeImage) {
        this.recipeImage = recipeImage;
    }


    public boolean isDefaultRecipe() {
        return defaultRecipe;
    }

    public void setDefaultRecipe(boolean defaultRecipe) {
        this.defaultRecipe = defaultRecipe;
    }


}
