/*
 * Creates and upgrades the SQLite database behind the search provider, seeds four default engines,
 * and writes a combined icon file for each engine row. onCreate builds the engines table, sets the
 * selectedProvider preference to 1, inserts the defaults, and only then generates icons, because
 * the icons are read back from the rows just inserted. Default rows use the fixed ids 1 to 4, so
 * any path that inserts them again must first free those ids. Each combined icon is the app
 * thumbnail with the engine's own icon drawn into its bottom-right corner, saved as a PNG in app
 * private storage under a name built from the row id.
 */
package com.lansavio.opensearch.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lansavio.home.taskarou.plus.R;
import com.lansavio.opensearch.OpenSearch;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * the stored one is lower.
     */
    private static final int DB_VERSION = 5; // Latest database version
    private static final String DB_NAME = "search.sqlite";
    /**
     * Default shared preferences, where onCreate records the initially selected engine.
     */
    private SharedPreferences prefs;
    /**
     * Used to read the app thumbnail resource and to open the private icon files.
     */
    private Context context;
    
    /**
     * The latest DB layout is as follows:
     * 
     * CREATE TABLE "engines" ("_id" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , "shortName" TEXT NOT NULL , "description" TEXT NOT NULL , "inputEncoding" TEXT NOT NULL  DEFAULT '''UTF-8''', "searchUrl" TEXT NOT NULL , "suggestionUrl" TEXT, "image" BLOB, "_order" NUMERIC);
     *
     * @param context - Application Context
     */
    public DatabaseHelper(Context context) {
        // A null cursor factory means the database uses the standard cursor.
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE \"engines\" (\"_id\" INTEGER PRIMARY KEY " +
            " AUTOINCREMENT  NOT NULL , \"shortName\" TEXT NOT NULL , \"description\" TEXT NOT NULL , " +
            "\"inputEncoding\" TEXT NOT NULL  DEFAULT '''UTF-8''', \"searchUrl\" TEXT NOT NULL , " +
            "\"suggestionUrl\" TEXT, \"image\" BLOB, \"_order\" NUMERIC)");
        
        // Id 1 is the first default row inserted below, so a fresh database starts with that
        // engine selected.
        prefs.edit().putInt("selectedProvider", 1).commit();

        // Inserts must come before createIcons, which only sees rows that already exist.
        insertProviders(db);
        createIcons(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any stored version up to 4 keeps its table and rows and only has its icon files
        // regenerated.
        if (oldVersion <= 4) {
            createIcons(db);
        } else if (oldVersion >= 2) {
            // Remove the default entries 1 and 2 before inserting them again
            db.execSQL("DELETE FROM engines WHERE _id IN (1,2)");
            
            // Move rows 3 and 4 to new ids, or drop them
            if (oldVersion == 3) {
                // MAX(_id) + 1 is evaluated per statement, so with a highest id of 9 row 3 becomes
                // 10, and the next statement then moves row 4 to 11.
                db.execSQL("UPDATE engines SET _id = (SELECT MAX(_id) + 1 FROM engines) WHERE _id = 3");
                db.execSQL("UPDATE engines SET _id = (SELECT MAX(_id) + 1 FROM engines) WHERE _id = 4");
            } else {
                // Rows 3 and 4 are dropped here, so any changes to them are lost before the
                // defaults are inserted again.
                db.execSQL("DELETE FROM engines WHERE _id IN (3,4)");
            }

            // Ids 1 to 4 are free by this point in both branches, so the fixed-id inserts do not
            // collide on the primary key.
            insertProviders(db);
        } else {
            // Recreate the table from scratch
            db.execSQL("DROP TABLE engines");
            // onCreate rebuilds the table, resets selectedProvider to 1, reinserts the defaults
            // and regenerates every icon.
            onCreate(db);
        }
    }

    private void createIcons(SQLiteDatabase db) {
        String[] fields = new String[] {
                OpenSearch.Provider.COL_ID, OpenSearch.Provider.COL_ICON
        };
        // Reads every engine row, id and image columns only, in no set order.
        Cursor c = db.query(OpenSearch.Provider.TABLE_NAME, fields, null, null, null, null, null);
        while (c.moveToNext()) {
            // The int id is widened to long; it becomes the icon file name suffix, so each row
            // overwrites only its own file.
            createCombinedIcon(c.getInt(0), c.getBlob(1));
        }
        // Closed only after all rows are processed; an exception in createCombinedIcon skips
        // this.
        c.close();
    }

    /**
     * Runs on the calling thread and blocks it for the decoding and file write; an existing file
     * for the same uid is replaced.
     */
    public void createCombinedIcon (long uid, byte[] iconBlob) {
        System.out.println("DatabaseHelper.createCombinedIcon()");
        // The canvas is a fixed 48x48 pixels; anything drawn outside those bounds is clipped.
        final Bitmap comIcon = Bitmap.createBitmap(48, 48, Config.ARGB_8888);
        final Canvas c = new Canvas(comIcon);
        // Decoded again on every call, so regenerating icons for all rows decodes the thumbnail
        // once per row.
        Bitmap logoWos = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_thumbnail);
        Bitmap iconPart = BitmapFactory.decodeByteArray(iconBlob, 0, iconBlob.length);
        c.drawBitmap(logoWos, 0, 0, new Paint());
        // Offsets are the canvas size minus the icon size, so a 20x20 icon lands at (28, 28) and
        // its corner meets the canvas corner.
        c.drawBitmap(iconPart, comIcon.getWidth() - iconPart.getWidth(), comIcon.getHeight() - iconPart.getHeight(), new Paint());
        try {
            // PNG ignores the quality value. On an IOException the stack trace is printed
            // and the icon file for that uid is missing or incomplete.
            FileOutputStream out = context.openFileOutput(OpenSearch.ProviderIcon.getPath(uid), Context.MODE_PRIVATE);
            comIcon.compress(CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void insertProviders(SQLiteDatabase db) {
        // Two-letter or three-letter language code of the default locale; it is spliced into the
        // names and URLs of the Google, Wapedia and Wikipedia rows.
        String language = Locale.getDefault().getLanguage();

        if (TextUtils.isEmpty(language)) {
            language = "en";
        }

        // Add default search providers
        // Google
        // Query string for Google has language added
        db.execSQL("INSERT INTO \"engines\" VALUES(1,'Google','Google Search','UTF-8'," +
                "'http://www.google.com/search?q=%s&ie=utf-8&oe=utf-8&hl="+ language +
                "','http://suggestqueries.google.com/complete/search?output=firefox&hl="+ language +
                "&q=%s',X'89504E470D0A1A0A0000000D49484452000000100000001008060000001FF3FF610000000473424954080808087C0864880000030A49444154388D25D2CB6B9C5518C0E1DF7BCEF74D2693C96D324913DAD868220D4A166D4421480356DB2EBC81525CA82D08EA565D765BB51B378A9BD60B6E6211514410830484DA7AC15B6C8DD11412D2A6D118D399746632DF9CCBEBA2FFC1B37800705EF5C7A5551D393EA3C9C31FE86B1FCF6B50AF59F5869E9F9ED2DF056D19A3013460B421E8162880F14ED55A38756E8195661F71D7DD9CFEE25F96D71BE43A3B997CFB2CA58E023646442C48042092B06250631308DE73F99F08C56EA2B56CEFA47CF8FD0A60C98FDF4536753F1E219A804768A945C5A3118C46482461574F1ED38A18328C582E2F7B108F58089D051C161B21518395404BC1194B22E616E9C844990B7FAC93B4F51263863109118BC960636191B521C38DCE5ED2160C546AF46F3B9C06922BAB15466F2BF1FCD13166CE5F65F1EF2A5DED9113D37B108433B3EF70EA4893AB77EEC74A8E1022ED0DC7FE2B3B3C7E7115D9F7ECFBFAEA89FB78627A9C4ADDF1D94F6B4C8D76333ADCCBE9D9B39CFCE12DEC60374425C40018C4096A52A46691FE63E7D465350E8C1478607290934F1F0451BE5EFA9943EF1E238E0D40342020AD1400751EF12978C1946C8B622ECFC5A5266FCCFCC5CA461D55CB1DA5DD8C8D1E80AC8989061312148F44454811404D0BE32A9BEC69CF78F49E32CF1C1DA7B21D5081E1BE212E3C7586C3E58368A3465401B544B935282AE05264E6AB5FF5A1C909FA7A0DBEBAC0D67F4B34B6AF3334F624F9623F2E781EFBE865BE5C9F43735D102CC64562B0104034A8D636E759FAF6457AF98D246DA099A1E6C6D97DE853BA4AA32C6E5CE3DEF78E73B3D0C27A8B06217A010F268B75FE9C7B81DB93EFD8DBDF64B0AB40B9A78DB22CB0F1CD4B28867DE5BD0C760C40E608A2C400A94F110F49ABBA41D15F239FF670B3E6116F89010AED2542730D7175764C07CD5A1D24C5F81C511C41031A15D3DE33425BFF83D4B73CDA2CA021472245C28EA56DE8113457E4F35F66B95E5D47824142841D436C458839923431E26A9B5A991F46AB9710D7C02579DAC60E939F788E4BABCBBCF2C99B84C462B2848080062085D7E7E47FC9907B91675A302C0000000049454E44AE426082',NULL);");

        // Wapedia
        db.execSQL("INSERT INTO \"engines\" VALUES(2,'Wapedia (" + language + ")'," +
                "'Mobile Encyclopedia','UTF-8'," +
                "'http://wapedia.mobi/"+language+"/Special:Search?skl=1&search=%s'," +
                "'http://api.wapedia.mobi/search/?method=opensearch_title&site="+language+"&search=%s'," +
                "X'89504E470D0A1A0A0000000D49484452000000100000001008060000001FF3FF610000000473424954080808087C086488000001B349444154388DAD92BF6B535114C73FEFE6E5252F3598609786A2A48210A81D5A8C457073B0E0A4201517FF0237FF822EEE8E0ECE0E6EAEA2D5D4453B0A2679A082DA1F94469336C9BBEFDE7B1C5E7F20649087070E1CB8E7FBE1DC73BEDECED29AA86A892CE17A437C552D91AB553201005466E5FF02F8A22D32D299C4A22DBEDBFE8DF447D900438D2FD68171D900D6E14B6209EF2E50B87E09FD3E62F8FC03B9D92AE54737717B03FA6B2F0138FBF80E5E1870F0E41526DA4D0189459158E450535C99275CBD82C486A059A7B8324FE9FE325E1890AB55086F2F52B8D1C07CD9436283C406128B8F13E2B71D10C83766F04A0141B38E1B8C51E522C1D205D4B9290092CD6F487F7CFA0727283116FBBD47F2790B9422583C4FB03CC7E8C5266EFF907CB34E70750E8078BD8D68739AE6680244D0EB6DF28D19C2D526B95A05FDAE8B9A2E53B87611357D2605BC6EFFBD700F149202E2371D00C25B0B69732B42B7BAE42FCF92AB5590C118FDF12BC7FDC779E2C4B8D5458C05CFC344BBB89D3E7A2302EFE87D239A786EFFE4A60731FBF79EA2A60AD8AD5FE9D23EFDA4F7E0595A77B6277AC1FB51792820FFE29B4972FE00CF0ACB47E4DD70040000000049454E44AE426082',NULL);");

        // Android Market
        db.execSQL("INSERT INTO \"engines\" VALUES(3,'Market','Search Android Market'," +
                "'UTF-8','market://search?q=%s',NULL," +
                "X'89504E470D0A1A0A0000000D49484452000000100000001008060000001FF3FF610000000473424954080808087C0864880000030F49444154388D75934D681C7518C67FEFCCEC976E76536B36DA16639A0A45C4DA50D4D6D8C45602D55630A2F562053D47C19BB7F4E04505AD878AA007351551E247A0D468AC1B7A8B2269B6C926DB2C69EC266D7737D9CDCE6466776667FE1EC420983EA7971FCFF3F0F2C22BDC46A74EBDF6B46D5BBD9562B16CD6EDE1C9C9C9D5AD7CC6BFC3E5CB998F37369C2722D1F0EF9E5BCF7CFFE3E873F3D9D981DC627E4F48B40F8157B62A10809999F9A30B8BF9F148284C22D1826559B8AE4747C77DB544323176EE8BE1EEED776FFBA8A7E7C8A570C32C3CD0DD5DDA2CF8636AEAA96BF9C58B2BCB2BB42493D46AEBEAFA5F4B18BAA1362C4B9E7F6140A2B1384280520A909B9EDBECEFED3D940110CFF38E08DAAF376EDDA0582C323D9D211A8928F490FC363EAE2CB3262FBE7C52058192B061A04488868DFDFDFDFD5300A2946A0DFCE04FD1A4534400B06D5B552A55B16A969A98484B6AE70EB55C58161121916831B7C5128F1D1F389EDD3C84E779A3AEEB2ADB7102DB719453AF07B6E328CBB303B3E928B36606E5D535353797535F9EFBAA7EF0E093A7811340520308083241A0104DD09546D48F105351A6DC1C347C744FC7F77D52ED6D2493C94848979DC0A3C0FD0680F2D592041A257D1D5377F8DA1EE3537314C7B578337192678D1E1ED476536DAC138FC749DD93BA03B001F79F0D82A0EA29975D5E9BFAC14973B636C28AB540C529F3796984438B2F91D7964884122A168DD1D1D9D50E34808A01A029CDF48226BE34F9C6FC191A1E8F870FD0AE25D921DB49C55BF9AEFA136DE124B9D20207BA1EDE0514FAFAFACA068088DC29A2A1A3F3FE5D6F70BE96A6542F53A9AF325ABBC0F2FA34380DDEDD77461E697D882BBF4C5F0366D3E974D300B89ABDBA5B8F1A7C2223DA9E6407DF96CF4B6163D6C7F3359AA25071410CF541EE8C0C473EABBE7EF6D5312007A0031CEB3B365F33D72606E74E674BA592BFCFEEBC77E6E66C044717DC40F03C2408C474D758C9166EE52F2CBC075CDFFC852DF576CB5EE2DA6134F730BADA8BE67589E1B7B69552178BEF148FDE368742868686B4FFF141BA788B671864FF7FF1DF7AE876536F1115780000000049454E44AE426082',NULL);");

        // Wikipedia
        db.execSQL("INSERT INTO \"engines\" VALUES(4,'Wikipedia (" + language + ")'," +
                "'The Free Encyclopedia','UTF-8'," +
                "'http://"+language+".m.wikipedia.org/wiki?search=%s'," +
                "'http://"+language+".wikipedia.org/w/api.php?action=opensearch&search=%s'," +
                "X'89504E470D0A1A0A0000000D49484452000000100000001008060000001FF3FF610000000473424954080808087C086488000001E649444154388DAD93BF6B1A6118C73F49414AA0988440B334D35984227608C541F48E9344829093A45D6E1333A4E01E3A9CF913FC3F8A725332F48E667029A1986B28A4E585D3213454AF7A0ED2C1608790B7B17529E903EFF03E3CDFCFF3EB7DE7C6D7E309F7B0F9FB88FF0FC0755D4CD3A4B055C0755D00EA6FEB14B60A589685100200CBB2304D13210442082A950AA66932AFEB3A896709DA9DB6A4EEBCDC01A0516F00107403161E2EA0A91A8AA2B0145D024053B59B16765FED120E426CDB26E806001845837010E2B53C7CDFE7F2DB25E5BDF254F9E5BDF20D405114326A06BB61E3FB3E00AAA6924C26A91E56711C0735A34AE1D9A7337997432C954A00388EC32DD4281A88AF82F3CFE7B2ADA01B70FAE194C5E5C56980AEEB2493499ACDA61C9CAAA9A45229C27E28B3F7C33EA39F23745D9F0600A4D3699C770E5ECB9BEAB5DD69CB0D9DBC3F61EDC9DAEF35DE0D3C787380F254A1613708BA015ECB23F13CC1CAF20AB66D03D0EBF6281A45A9796055ADC3BB906138A4F5B1C5D5F72B561FAFB26D6C33180E383E3A261289301A8DD8C86FCCAE0020168BD1FBD1936F405114B2D92C00B55A8D5C2E372D185F8F277F9EFC667E92DFCC4F2EBE5C48DFFEEBFD493C1EFF2B766ED66F745D97E8A328EB2FD6A54F0841A7D391D3BFB599807FB15F7CB1EE2AE50728D00000000049454E44AE426082',NULL);");
    }

}
