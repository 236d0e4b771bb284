/*
 * Holds one news article as six strings, author, title, description, link, image link and publish
 * time, filled by NewsActivity from the parsed JSON. The fields are public and start as null; the
 * setters store values without checking them.
 */
package dailyweather.forecast.weatherlive.activities;

public class NewsData {
    /**
     * Public, so they can be read directly as well as through the getters.
     */
    public String Auther, Title, Description,Url,UrlToImage,PublishAt;

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getUrlToImage() {
        return UrlToImage;
    }

    public void setUrlToImage(String urlToImage) {
        UrlToImage = urlToImage;
    }

    public String getPublishAt() {
        return PublishAt;
    }

    public void setPublishAt(String publishAt) {
        PublishAt = publishAt;
    }

    public void setAuther(String auther) {
        Auther = auther;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getAuther() {
        return Auther;
    }

    public String getTitle() {
        return Title;
    }
}
