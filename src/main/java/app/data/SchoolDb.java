/*
 * Wraps the app's local SQLite database. open() builds DbOpenHelper, which creates every table on
 * first use and rebuilds them all on upgrade, and stores the writable handle in db. Every other
 * method uses that handle, so open() must run first, and closeHelper() ends use. Server data is
 * saved as upserts or insert-if-absent writes, while getters return cursors the caller must close,
 * or single strings that default to empty. Fields arrive through table_temp. hasFieldChanges
 * compares that copy with field_table, and copyTempFieldsToFields replaces field_table with it.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

public class SchoolDb {
	
	/**
	 * Set by open() and null until then. closeHelper() closes the database through it.
	 */
	public DbOpenHelper dbHelper;
	/**
	 * Writable handle shared by every query and write below. It is null before open(), so calling
	 * any other method first throws NullPointerException.
	 */
	public SQLiteDatabase db;
	public final Context context;
	
	public SchoolDb(Context context) {
			this.context = context;

	}
	
	/**
	 * Writes c_iamge into k_c_image5 of the company row whose _id matches. No row is added when
	 * none matches.
	 */
	public void updateCompanyImage(String c_id,String c_iamge){
			ContentValues cv=new ContentValues();
			cv.put("k_c_image5", c_iamge);
			db.update("company_table", cv, "_id=?", new String[]{String.valueOf(c_id)});
	}
	
	/**
	 * Stores the encoded image in k_f_image3, a column that table_temp lacks, so
	 * copyTempFieldsToFields clears it when it rebuilds field_table.
	 */
	public void updateImage(String id,String encoded){
			ContentValues cv=new ContentValues();
			cv.put("k_f_image3", encoded);
			db.update("field_table", cv, "_id=?", new String[]{String.valueOf(id)});
	}
	
	// highest k_t_order7 of the student's notes, 0 when none
	public int getLastNoteOrdAccordingStuId(String stuId){
		Cursor c=db.query("nots_table", new String[]{"MAX(k_t_order7)"}, "fk_t_student_id11 = ?", new String[]{String.valueOf(stuId)}, null, null, null);
		int ord=c.moveToFirst()?c.getInt(0):0;
		c.close();
		return ord;
	}
	
	/**
	 * Rebuilds field_table from the table_temp rows whose k_f_state6 is 0 or 1. Rows with any
	 * other state are left out entirely.
	 */
	public void copyTempFieldsToFields(){
		// Emptying the table first makes the copy a full replacement: fields missing from
		// table_temp disappear, and k_f_image3 values set by updateImage are lost.
		db.delete("field_table", null, null);
		Cursor temp=getTempFields();
		while(temp.moveToNext()){
			
			String id=		temp.getString(temp.getColumnIndexOrThrow("_id"));
		String k_f_AR_NAME1=temp.getString(temp.getColumnIndexOrThrow("k_f_AR_NAME1"));
		String k_f_EN_NAME2=temp.getString(temp.getColumnIndexOrThrow("k_f_EN_NAME2"));
		String k_f_udate5 =temp.getString(temp.getColumnIndexOrThrow("k_f_udate5"));
		String k_f_image_url9=temp.getString(temp.getColumnIndexOrThrow("k_f_image_url9"));
		int k_f_order4=		    temp.getInt(temp.getColumnIndexOrThrow("k_f_order4"));
		int k_f_state6=		    temp.getInt(temp.getColumnIndexOrThrow("k_f_state6"));
		
			// Columns are copied one by one because the two tables differ; field_table's extra
			// k_f_image3 column stays unset.
			ContentValues cv=new ContentValues();
			cv.put("_id",id);
			cv.put("k_f_AR_NAME1",k_f_AR_NAME1);
			cv.put("k_f_EN_NAME2",k_f_EN_NAME2);
			cv.put("k_f_order4", k_f_order4);
			cv.put("k_f_state6", k_f_state6);
			cv.put("k_f_udate5",k_f_udate5);
			cv.put("k_f_image_url9",k_f_image_url9);
			db.insert("field_table",null,cv);
		    Log.d("YADUMI","inserted Field: "+id);

		}
		temp.close();
	}
	
	/**
	 * Marks every note of the student as seen at once by setting k_t_seen13 to the text "1".
	 * insertNotification creates notes with "0" and leaves the flag alone on update.
	 */
	public void markNotesSeen(String s_id){
		ContentValues cv=new ContentValues();
		cv.put("k_t_seen13", "1");
		db.update("nots_table", cv, "fk_t_student_id11=?", new String[]{String.valueOf(s_id)});
	}
	
	/**
	 * Changes only an existing row. An unknown id updates nothing.
	 */
	public void updateStudentPass(String id,String pass){
		ContentValues cv=new ContentValues();
		cv.put("k_s_pass8", pass);
		db.update("student_table", cv, "_id=?", new String[]{String.valueOf(id)});
	}
	
	/**
	 * nots_table has no primary key, so a note _id can repeat across students. Each reply update
	 * therefore matches the student id and the note id together.
	 */
	public void updateNoteReplyText(String id,String stuid,String RText){
		
		ContentValues cv=new ContentValues();
		cv.put("k_t_RText", RText);
		db.update("nots_table", cv, "fk_t_student_id11 =?  and _id=?", new String[]{stuid,String.valueOf(id)});
	}
	
	/**
	 * Same two-key match as updateNoteReplyText, writing the chosen reply into k_t_RChice.
	 */
	public void updateNoteReplyChoice(String note_id,String stuid,String RChoice){
		
		ContentValues cv=new ContentValues();
		cv.put("k_t_RChice", RChoice);
		db.update("nots_table", cv, "fk_t_student_id11 =?  and _id=?", new String[]{stuid,String.valueOf(note_id)});
	}
	
	/**
	 * Same two-key match, storing the attachment id in k_t_AttachID.
	 */
	public void updateNoteAttachId(String id,String stuid,String AttachID){
		
		ContentValues cv=new ContentValues();
		cv.put("k_t_AttachID", AttachID);
		db.update("nots_table", cv, "fk_t_student_id11 =?  and _id=?", new String[]{stuid,String.valueOf(id)});
	}
	
	/**
	 * Must be called before any other method. It returns this, so construction and opening can be
	 * chained.
	 */
	public SchoolDb open(){
		dbHelper = new DbOpenHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Saves the flag as the text "true" or "false", matching the "false" default set by
	 * insertStudentIfAbsent. Any exception is logged and dropped, which leaves the old value in
	 * place.
	 */
	public void setSaveLogin(String s_id,boolean saveLogin){
		try{
		ContentValues cv=new ContentValues();
		cv.put("k_s_savelogin10", saveLogin?"true":"false");
		db.update("student_table", cv, "_id=?", new String[]{String.valueOf(s_id)});
		}catch(Exception v){ Log.d("LogTag", "any"); }
	}
	
	public void closeHelper(){
		if(dbHelper!=null)
		 dbHelper.close();
	}
	
	/**
	 * Returns true when at least one row was deleted, and false for an unknown id.
	 */
	public boolean deleteStudent(String id){
		return db.delete("student_table", "_id=?", new String[]{id})>0;
	}
	
	/**
	 * Lists students whose k_s_state6 is 0 or 1. The caller owns the cursor and must close it.
	 */
	public Cursor getStudents(){
		return db.query("student_table", null, "k_s_state6 = 0 OR k_s_state6 = 1 ", null, null, null, null,null);
	}
	
	/**
	 * Reads k_c_about12 from the first company row. It returns an empty string when there is no
	 * row, and also when reading fails, since the exception is caught and printed.
	 */
	public String getCompanyAbout(){
		String about="";
		Cursor c=db.query("company_table", new String[]{"k_c_about12"}, null, null, null, null, null,null);
		
		try{
		  if(c.moveToFirst()){
			   about=c.getString(0);
		  }
		  c.close();
		}catch(Exception e){
		  if(c!=null)	  c.close();
		   e.printStackTrace();
		}
			return about;
	}
	
	/**
	 * Uses the same state filter as getTempFields, so hasFieldChanges compares the same subset of
	 * both tables.
	 */
	public Cursor getFields(){
		return db.query("field_table", null, "k_f_state6 = 0 OR k_f_state6 = ? ", new String[]{"1"}, null, null, null,null);
	}
	
	/**
	 * The cursor is returned already on its first row, so callers must read the current row before
	 * calling moveToNext or the first work is skipped. On an empty table the cursor is past the
	 * end.
	 */
	public Cursor getWorks(){
		Cursor works=db.query("table_works", null, null, null, null, null, null,null);
		works.moveToFirst();
		return works;
	}
	
	public final Cursor getTempFields(){
		return db.query("table_temp", null, "k_f_state6 = 0 OR k_f_state6 = ? ", new String[]{"1"}, null, null, null,null);
	}
	
	/**
	 * Requires a row with this _id to exist, since the name is read right after moveToFirst.
	 */
	public String getStudentName(String id){
		Cursor c=db.query("student_table",null,"_id = ?", new String[]{String.valueOf(id)}, null, null, null,null);
		c.moveToFirst();
		String name=c.getString(c.getColumnIndexOrThrow("k_s_AR_NAME1"));
		c.close();
		return name;
	}
	   
    /**
     * Matches k_t_acadimic9 and k_s_pass8 exactly and returns the _id of the first match. It
     * returns an empty string when nothing matches, which callers can test for.
     */
    public String getStudentIdByLogin(String acadimic,String pass){
		Cursor c=db.query("student_table",null,"k_t_acadimic9 = ? and "+"k_s_pass8"+" = ?", new String[]{String.valueOf(acadimic),String.valueOf(pass)}, null, null, null,null);
		String id="";
		if(c.moveToFirst()){
			id=c.getString(c.getColumnIndexOrThrow("_id"));
		}
		c.close();
		return id;
	}
	 
	 /**
	  * Upserts one note for one student, and the lookup on student id plus note id decides between
	  * insert and update. Every server field goes into the shared ContentValues. Only the insert
	  * adds the key columns and sets k_t_seen13 to "0", so an update keeps the seen flag set by
	  * markNotesSeen. Reply columns such as k_t_RText are overwritten with the passed values
	  * either way.
	  */
	 public void insertNotification(String notID,String notAtNotification,
			 String notENNAME,String notUdate,String notImage,int notOrder,
			 
			 String notArShort,String notEnShort,String notFildId,String notDetael,
			 String studentId,int state,String notCdate,String notWriter,
			 int notIsAttachment,int notIsChoices,int notIsDebatable,int notIsPrivateMsgAllow,int notIsText,
			 String notDStartDate,String notDEndDate,String notAttachID,String notRChice,String notRChoiceID,String notREndDate,String notRText,
			 int notIsEditable) {
		 
		         Cursor c=db.query("nots_table", null, "fk_t_student_id11 =? and _id =? ", new String[]{studentId,notID}, null, null, null, null);
		        try{
		         c.moveToFirst();
		         Log.d("TAG","insert NOT: NOT ID "+notID);
			     Log.d("TAG","insert NOT: Stud ID "+studentId);
			     Log.d("TAG","insert NOT: c.getCount()<1 "+(c.getCount()<1));
		    	
		    	
		    	ContentValues cv = new ContentValues();
				cv.put("k_t_at_Notification1", notAtNotification);
				cv.put("k_t_EN_NAME2", notENNAME);
				cv.put("k_t_order7", notOrder);
				cv.put("k_t_udate8", notUdate);
				cv.put("k_t_cdate14",notCdate);
				cv.put("k_t_writer15",notWriter);
				cv.put("k_t_image12", notImage);
				cv.put("k_t_state10", state);
				cv.put("k_t_ar_short3", notArShort);
				cv.put("k_t_en_short4", notEnShort);
				
				cv.put("k_t_detael9", notDetael);
				cv.put("fk_t_fild_id6", notFildId);
				cv.put("k_t_IsAttachment",notIsAttachment);
				cv.put("k_t_IsChoices",notIsChoices);
				cv.put("k_t_IsDebatable",notIsDebatable);
				cv.put("k_t_IsPrivateMsgAllow",notIsPrivateMsgAllow);
				cv.put("k_t_IsText",notIsText);
				cv.put("k_t_DEndDate",notDEndDate);
				cv.put("k_t_DStartDate",notDStartDate);
				cv.put("k_t_AttachID",notAttachID);
				cv.put("k_t_RChice",notRChice);
				cv.put("k_t_RChoiceID",notRChoiceID);
				cv.put("k_t_REndDate",notREndDate);
				cv.put("k_t_RText",notRText);
				cv.put("k_t_IsEditable",notIsEditable);
	            
		        // Example: note 12 for student 7 arriving twice is inserted the first time with
		        // seen "0". The second time it is updated and keeps whatever seen value it had.
		        if(c.getCount()<1){
		        	cv.put("fk_t_student_id11", studentId);
		        	cv.put("k_t_seen13","0");
		        	cv.put("_id",notID);
		        	db.insert("nots_table", null, cv);
		        }else{
		        	db.update("nots_table", cv, "fk_t_student_id11 =? and _id =? ", new String[]{studentId,notID});
		        }
				
				
				
			  }catch(Exception e){
				 if(c!=null) 
				 c.close();
			  }
		         c.close();
	           
	   }

	   /**
	    * Inserts a discussion message only when no row has the same k_D_Ord, and no other field is
	    * compared. A changed message with a known ord is therefore ignored. The check also keeps
	    * the insert clear of that column's UNIQUE constraint.
	    */
	   public void insertDiscussionIfAbsent(String kDUserID,
																			  String kDCtrID,
																			  String kDNotID,
																			  String kDMsg,
																			  String kDAttachID,
																			  String kDCdate,
																			  int 	 kDFState,
																			  int 	 kDOrd,
																			  String kDWriterName) {
		   // Only the row count matters, so the moveToFirst result below is not used.
		   Cursor c=db.query("TABLE_Discussion", null, "k_D_Ord=? ", new String[]{String.valueOf(kDOrd)}, null, null, null);
		   c.moveToFirst();
		   if(c.getCount()<1){
			   ContentValues values=new ContentValues();
			   values.put("k_D_UserID",kDUserID);
			   values.put("k_D_CtrID",kDCtrID);
			   values.put("k_D_NotID",kDNotID);
			   values.put("k_D_Msg",kDMsg);
			   values.put("k_D_AttachID",kDAttachID);
			   values.put("k_D_Cdate",kDCdate);
			   values.put("k_D_FState",kDFState);
			   values.put("k_D_Ord",kDOrd);
			   values.put("k_D_WriterName",kDWriterName);

			   db.insert("TABLE_Discussion",null,values);
		   }
		   c.close();




	   }


   /**
    * Always appends a new row, with table_7alah assigning its own autoincrement _id. Repeated
    * calls with the same values create duplicate rows.
    */
   public void insertReplyRecord(String k_71,
																 String k_72,
																 String k_75,
																 String k_73,
																 String k_74,
																 String k_76,
																 int k_777,
																 String kReplyText,
																 String kReplyChoice,
																 String kAttachmentUrl) {

	   ContentValues cv=new ContentValues();
	   cv.put("k_71", k_71);
	   cv.put("k_72", k_72);
	   cv.put("k_75", k_75);
	   cv.put("k_73", k_73);
	   cv.put("k_74", k_74);
	   cv.put("k_76", k_76);
	   cv.put("k_777",k_777);
		 cv.put("k_ReplyChoice",kReplyChoice);
		 cv.put("k_ReplyText",kReplyText);
		 cv.put("k_AttachmentUrl",kAttachmentUrl);

	   db.insert("table_7alah",null,cv);

   }
	   
	  /**
	   * Only inserts; an existing student row is left as it is. This means a password set by
	   * updateStudentPass and the saved-login flag survive later syncs. New rows start with
	   * k_s_savelogin10 set to "false".
	   */
	  public void insertStudentIfAbsent(
		        String id,
		            String pass,
		            String arName,
		            String enName,
		            String udate,
		            String imageUrl,
		            int order,
		            int state,
		            String acadimic) {
		  
		    ContentValues cv = new ContentValues();
		    
		     Cursor c=db.query("student_table", null, "_id = ? ", new String[]{id}, null, null, null, null);
		     c.moveToFirst();
		    	
		        if(c.getCount()<1){
		        	cv.put("_id", id);
		        	cv.put("k_s_AR_NAME1", arName);
					cv.put("k_s_EN_NAME2", enName);
					cv.put("k_s_order4", order);
					cv.put("k_s_state6", state);
					cv.put("k_s_udate5", udate);
					cv.put("k_t_acadimic9", acadimic);
					cv.put("k_s_pass8", pass);
					cv.put("k_s_savelogin10", "false");
					cv.put("k_s_image_url7", imageUrl);
					db.insert("student_table", null, cv);
					Log.d("YADUMI","inserted Student: "+id);
		        }
		        
		        c.close();
	  }
	  
	  /**
	   * Adds one row to table_temp without an existence check. A repeated _id breaks the primary
	   * key; SQLiteDatabase.insert then returns -1 without throwing, and the log line still
	   * prints.
	   */
	  public void insertTempField(
		      String id,
		      String arName,
		      String enName,
		      String udate,
		      String imageUrl,
		      int order,
		      int state) {
		  
		    ContentValues cv = new ContentValues();
				cv.put("_id", id);
				cv.put("k_f_AR_NAME1", arName);
				cv.put("k_f_EN_NAME2", enName);
				cv.put("k_f_order4", order);
				cv.put("k_f_state6", state);
				cv.put("k_f_udate5", udate);
				cv.put("k_f_image_url9", imageUrl);
				db.insert("table_temp", null, cv);
				Log.d("YADUMI","inserted Temp Field: "+id);
  }
	  
	  /**
	   * Keeps company_table to a single row. It inserts when the table is empty; otherwise it
	   * updates every row with the new values, whatever their _id. The byte arrays go into BLOB
	   * columns.
	   */
	  public void saveCompany(
			      String kCId,
			      String kCKey,
			      String kCArNAME,
			      String kCENNAME,
			      String kCUdate,
			      String kCPhone,
			      int kCOrder,
			      int kCState,
			      String kCArNAMEFOR,
			      String kCENNAMEFOR,
			      String kCStudmanual,
			      String kCAbout,
			      String kCImageurl,
			      byte[] kCSlider1,
			      byte[] kCSlider2,
			      byte[] kCSlider3,
			      String kCAbouttitle,
			      byte[] kCAboutimg,
			      String kCStudmantitle,
			      byte[] kCStudmanuimg,
			      String kCLink1,
			      String kCLink1title,
			      byte[] kCLink1img,
			      String kCLink2,
			      String kCLink2title,
			      byte[] kCLink2img) {
			  
			    ContentValues cv = new ContentValues();
					cv.put("_id", kCId);
					cv.put("k_c_AR_NAME1", kCArNAME);
					cv.put("k_c_EN_NAME2", kCENNAME);
					cv.put("k_c_AR_NAME_FOR3", kCArNAMEFOR);
					cv.put("k_c_EN_NAME_FOR4", kCENNAMEFOR);
					cv.put("k_c_order6", kCOrder);
					cv.put("k_c_state8", kCState);
					cv.put("k_c_udate7", kCUdate);
					cv.put("k_c_email10", kCKey);
					cv.put("k_c_imageurl13", kCImageurl);
					cv.put("k_c_studmanual11", kCStudmanual);
					cv.put("k_c_about12", kCAbout);
					cv.put("k_c_phone9", kCPhone);
					cv.put("k_c_slider114", kCSlider1);
					cv.put("k_c_slider215", kCSlider2);
					cv.put("k_c_slider316", kCSlider3);
					cv.put("k_c_abouttitle17", kCAbouttitle);
					cv.put("k_c_aboutimg19", kCAboutimg);
					cv.put("k_c_studmantitle18", kCStudmantitle);
					cv.put("k_c_studmanuimg20", kCStudmanuimg);
					cv.put("k_c_link121", kCLink1);
					cv.put("k_c_link1title22", kCLink1title);
					cv.put("k_c_link1img23", kCLink1img);
					cv.put("k_c_link224", kCLink2);
					cv.put("k_c_link2title25", kCLink2title);
					cv.put("k_c_link2img26", kCLink2img);
			  
			  // Only the row count is needed here, so just _id is read.
			  Cursor c=db.query("company_table", new String[]{"_id"}, null, null, null, null, null, null);
			  c.moveToFirst();
			
					if(c.getCount()<1){
						db.insert("company_table", null, cv);
						Log.d("YADUMI","inserted Student: "+kCId);
					}else{
						db.update("company_table", cv, null, null);
						
					}
			  
			  c.close();
}
	
	 /**
	  * Always inserts into sent_table and never sets _id, which has no key, so rows can't be told
	  * apart by it.
	  */
	 public void insertSentMessage(
		     String name,
		     String enName,
		     String img,
		     String order,
		     String acadimic,
		     String imgUrl,
		     String state,
		     int udate,
		     String password,
		     String NotDetalis,
		     String NotImgUrl,
		     String IsReplyDebatable,
		     String ReplyEndDate,
		     String TbChoice,
		     String DStartDate,
		     String DEndDate) {
		 ContentValues cv = new ContentValues();
		 
		    cv.put("k_s_acadimic9", acadimic);
	        cv.put("k_s_image_url7",imgUrl);
			cv.put("k_s_state6", state);
			cv.put("k_s_order4", order);
			cv.put("k_s_AR_NAME1", name);
			cv.put("k_s_image3", img);
			cv.put("k_s_EN_NAME2", enName);
			cv.put("k_s_udate5", udate);
			cv.put("k_s_pass8", password);
			cv.put("k_s_NotDetalis", NotDetalis);
			cv.put("k_s_NotImgUrl", NotImgUrl);
			cv.put("k_s_IsReplyDebatable", IsReplyDebatable);
			cv.put("k_s_ReplyEndDate",ReplyEndDate);
			cv.put("k_s_TbChoice",TbChoice);
			cv.put("k_s_DStartDate",DStartDate);
			cv.put("k_s_DEndDate",DEndDate);

			 db.insert("sent_table", null, cv);
	           	           
	}
		
	  /**
	   * Upserts a work by _id. It inserts when no row has that id; otherwise it overwrites every
	   * column, including the image bytes in k_w3.
	   */
	  public void saveWork(
			     String id,
			     String heading,
			     String title,
			     byte[] image,
			     String udate,
			     String text,
			     int order,
			     int state,
			     String link){
		  
		   Cursor c=db.query("table_works", null, "_id = ? ", new String[]{id}, null, null, null,null);
		   c.moveToFirst();
		   ContentValues cv=new ContentValues();
		   cv.put("_id",id);
		   cv.put("k_w1", heading);
		   cv.put("k_w2", title);
		   cv.put("k_w7", order);
		   cv.put("k_w8", state);
		   cv.put("k_w6", udate);
		   cv.put("k_w3", image);
		   cv.put("k_w5", text);
		   cv.put("k_w4", link);
		   
		   if(c.getCount()<1){
			  db.insert("table_works", null, cv);
		   }else{
			 db.update("table_works", cv, "_id = ? ", new String[]{id});  
		   }
		   Log.d("LogTag","inserted work: "+id);
		   c.close();
		  
		  
	  }
	  
	/**
	 * Like the company getters that follow, reads one column of the first company row and returns
	 * an empty string when the table is empty.
	 */
	public  String getCompanyAboutTitle(){
		String abt="";
		Cursor c=db.query("company_table", new String[]{"k_c_abouttitle17"}, null, null, null, null, null, null);
		  if(c.moveToFirst()){
			   abt=c.getString(0);
		  }
		  c.close();
		return abt;
	}
	  
	public  String getCompanyLink1(){
		String abt="";
		Cursor c=db.query("company_table", new String[]{"k_c_link121"}, null, null, null, null, null, null);
		
		  if(c.moveToFirst()){
			   abt=c.getString(0);
		  }
		  c.close();
		return abt;
	}
	public  String getCompanyLink1Title(){
		String abt="";
		Cursor c=db.query("company_table", new String[]{"k_c_link1title22"}, null, null, null, null, null, null);
		  if(c.moveToFirst()){
			  abt=c.getString(0);
		  }
		  c.close();
		return abt;
	}

	/**
	 * Returns k_c_studmanual11, the column saveCompany fills from kCStudmanual.
	 */
	public  String getCompanyMan(){
		String abt="";
		Cursor c=db.query("company_table", new String[]{"k_c_studmanual11"}, null, null, null, null, null, null);

		if(c.moveToFirst()){
			abt=c.getString(0);
		}
		c.close();
		return abt;
	}
	public  String getCompanyStudmanTitle(){
		String abt="";
		Cursor c=db.query("company_table", new String[]{"k_c_studmantitle18"}, null, null, null, null, null, null);
		  if(c.moveToFirst()){
			  abt=c.getString(0);
		  }
		  c.close();
		return abt;
	}
	  
	  // true when no fields are stored yet or the temp copy differs from the stored fields
	  public  boolean hasFieldChanges(){
		  // Both cursors are closed on every return path below.
		  Cursor fields=getFields();
		  Cursor tempFields=getTempFields();
		  
		  // When stored fields exist, the temp copy decides. If the temp copy is empty, the code
		  // falls through to return false, so no change is reported.
		  if(fields.moveToFirst() && fields.getCount()>0){
				 if(tempFields.moveToFirst()){
					 // Different row counts mean rows were added or removed. For example, 5 stored
					 // rows against 6 temp rows returns true at once.
					 if(fields.getCount()!=tempFields.getCount()){
						 fields.close();
						 tempFields.close();
						 return true;
					 }
						  do{
							  // Compares column i of both cursors, up to table_temp's column
							  // count. Both tables list _id through k_f_image_url9 in the same
							  // order, so field_table's extra k_f_image3 is never compared. Values
							  // are compared as strings; for example, an order of 3 against 4
							  // differs as "3" against "4".
							  for(int i=0;i<tempFields.getColumnCount();i++){
								  String tempValue=tempFields.getString(i);
								  String value=fields.getString(i);
								  if(!TextUtils.equals(value, tempValue)){
									  Log.d("LogTag",tempFields.getString(i)+"<<<<<<>>>>>>>"+fields.getString(i));
									  fields.close();
									  tempFields.close();
									  return true;
								  }
							  }
						  }while(tempFields.moveToNext() && fields.moveToNext());
				 }
			  fields.close();
			  tempFields.close();
			  return false;
		  }
		  
		  // Reached when field_table has no rows, so the first sync always counts as a change.
		  fields.close();
		  tempFields.close();
		return true;
		  
	  }
	  
	  /**
	   * True when company_table holds any row, as written by saveCompany.
	   */
	  public boolean hasCompany(){
		  boolean c=false;
		  Cursor cm=db.query("company_table", new String[]{"_id"}, null, null, null, null, null, null);
		  cm.moveToFirst();
		  c=cm.getCount()>0;
		  cm.close();
		return c;
		  
	  }
	  
	  /**
	   * Passes the database file name and version 5 to SQLiteOpenHelper. It calls onCreate for a
	   * new file and onUpgrade when the stored version is lower.
	   */
	  public static class DbOpenHelper extends SQLiteOpenHelper {

		  public DbOpenHelper(Context context){
		    super(context,"alyemenia", null,5);
		  }

		  @Override
		  public void onCreate(SQLiteDatabase db) {
			  
			  // "if not exists" lets onCreate run again from onUpgrade after the drops.
			  // student_table, field_table and table_temp key on a text _id.
			  db.execSQL("CREATE TABLE if not exists student_table "
				  		+ "(_id text  PRIMARY KEY "
				  		+ ",k_s_AR_NAME1 text"
						+",k_s_EN_NAME2 text"
						+",k_s_order4 integer"
				        +",k_s_udate5 text"
				        +",k_s_image_url7 text"
						+",k_s_pass8 text"
						+", k_s_state6 integer"
						+",k_t_acadimic9 text"
						+",k_s_savelogin10 text"
						+",k_s_image3 text);");
			  
			  db.execSQL("CREATE TABLE if not exists field_table "
				  		+ "(_id  text PRIMARY KEY "
						+",k_f_AR_NAME1 text"
						+",k_f_EN_NAME2 text"
						+",k_f_order4 integer"
				        +",k_f_udate5 text"
				        +",k_f_state6 integer"
						+",k_f_image_url9 text"
						 +",k_f_image3 text);"
			 		);
			  
			  db.execSQL("CREATE TABLE if not exists company_table "
					  
				  		+ "(_id text "
				  		+",k_c_AR_NAME1 text"
						+",k_c_EN_NAME2 text"
						+",k_c_AR_NAME_FOR3 text"
						+",k_c_EN_NAME_FOR4 text"
						+",k_c_order6 integer"
				        +",k_c_udate7 text"
				        +",k_c_phone9 text"
						+",k_c_email10 text"
						+", k_c_studmanual11 text"
						+", k_c_NotGenID16 text"
						+", k_c_about12 text"
						+", k_c_imageurl13 text"
						+", k_c_key15 text"
						+", k_c_slider114 BLOB"
						+",k_c_slider215 BLOB"
						+",k_c_slider316 BLOB"
						+",k_c_abouttitle17 text"
						+", k_c_aboutimg19 BLOB"
						+", k_c_studmantitle18 text"
						+", k_c_studmanuimg20 BLOB"
						+", k_c_link121 text"
						+", k_c_link1title22 text"
						+", k_c_link1img23 BLOB"
						+", k_c_link224 text"
						+", k_c_link2title25 text"
						+", k_c_link2img26 BLOB"
						+", k_c_state8 integer"
					    +",k_c_image5 text);");
			  
			  // No primary key, so the same note _id can exist once per student. The writers treat
			  // fk_t_student_id11 together with _id as the key.
			  db.execSQL("CREATE TABLE if not exists nots_table "
					  		+ "(_id text  "
					  	    +",k_t_at_Notification1 text"
						+",k_t_EN_NAME2 text"
						+",k_t_ar_short3 text"
						+",k_t_en_short4 text"
						+",k_t_image5 text"
					    +",k_t_image12 text"
					    +",k_t_order7 integer"
						+",k_t_udate8 text"
						+",k_t_cdate14 text"
						+",k_t_writer15 text"
						+",k_t_state10 integer"
						+",fk_t_student_id11 text"
						+",k_t_detael9 text"
						+",k_t_seen13 text"
						+",k_t_IsEditable integer"
						+",k_t_IsChoices integer"
						+",k_t_IsText integer"
						+",k_t_IsAttachment integer"
						+",k_t_IsDebatable integer"
						+",k_t_IsPrivateMsgAllow integer"
						+",k_t_DStartDate text"
						+",k_t_DEndDate text"
						+",k_t_RChoiceID text"
						+",k_t_REndDate text"
						+",k_t_RText text"
						+",k_t_RChice text"
					    +",k_t_AttachID text"
						+",fk_t_fild_id6 text);"
					 );
			  
			  db.execSQL("CREATE TABLE if not exists table_app "
					  		+ "(_id text"
						+",k_app_AR_NAME1 text"
						+",k_app_EN_NAME2 text"
						+",k_app_ar_about3 text"
						+",k_app_en_about4 text);"
					 );
			  
			  db.execSQL("CREATE TABLE if not exists table_temp "
				  		+ "(_id  text PRIMARY KEY "
						+",k_f_AR_NAME1 text"
						+",k_f_EN_NAME2 text"
						+",k_f_order4 integer"
				        +",k_f_udate5 text"
				        +",k_f_state6 integer"
						+",k_f_image_url9 text);"
					 );
			  db.execSQL("CREATE TABLE if not exists table_works "
				  		+ "(_id text"
						+",k_w1 text"
						+",k_w2 text"
						+",k_w3 BLOB"
				        +",k_w5 text"
				        +",k_w6 text"
				        +",k_w7 integer"
						+",k_w8 integer"
						+",k_w4 text);"
					 );
			  
			  db.execSQL("CREATE TABLE if not exists table_7alah "
				  		+ "(_id integer Primary Key Autoincrement "
				  		+",k_71 text"
						+",k_72 text"
						+",k_75 text"
						+",k_73 text"
						+",k_74 text"
						+",k_ReplyText text"
						+",k_ReplyChoice text"
						+",k_AttachmentUrl text"
						+",k_777 integer"
				        +",k_76 text);"
					 );
			  
			  
				  
				  db.execSQL("CREATE TABLE if not exists sent_table "
					  		+ "(_id text"
					  		+",k_s_acadimic9 text"
					  		+",k_s_image_url7 text"
							+",k_s_state6 text"
							+",k_s_order4 text"
							+",k_s_AR_NAME1 text"
							+",k_s_image3 text"
					        +", k_s_EN_NAME2 text"
							+",k_s_pass8 text"
							+",k_s_NotDetalis text"
							+",k_s_NotImgUrl text"
							+",k_s_IsReplyDebatable text"
							+",k_s_ReplyEndDate text"
							+",k_s_TbChoice text"
							+",k_s_DStartDate text"
							+",k_s_DEndDate text"
					        +",k_s_udate5 integer);"
				    		);
				  
			  
			  
			  db.execSQL("CREATE TABLE if not exists table_PublicNots "
				  		+ "(_id text"
					  
						+",k_PN_Notification1 text"
						+",k_PN_ar_short2 text"
						+",k_PN_detael6 text"
						+",k_PN_imageUrl8 text"
				        +",k_PN_order3 integer"
						+",k_PN_image10 text"
						+",k_PN_seen9 text"
						+",k_PN_state7 integer"
						+",k_PN_udate4 text"
						+",k_PN_writer5 text);"
					 );

				// k_D_Ord is NOT NULL UNIQUE; it is the value insertDiscussionIfAbsent checks
				// before inserting.
				db.execSQL("CREATE TABLE if not exists TABLE_Discussion "
						+ "(_id integer  PRIMARY KEY autoincrement"
												+",k_D_UserID text"
												+",k_D_CtrID text"
												+",k_D_NotID text"
												+",k_D_Msg text"
												+",k_D_AttachID text"
												+",k_D_Cdate text"
												+", k_D_WriterName text"
												+", k_D_FState integer"
												+",k_D_Ord integer NOT NULL UNIQUE);"
				);
			
		  }
		
			  
		  @Override
		  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			  // Any version upgrade drops every table and rebuilds the schema through onCreate.
			  // All local data, including saved passwords and seen flags, is lost and must be
			  // synced again.
			  db.execSQL("drop table if exists student_table");
			  db.execSQL("drop table if exists field_table");
			  db.execSQL("drop table if exists company_table");
			  db.execSQL("drop table if exists nots_table");
			  db.execSQL("drop table if exists table_app");
			  db.execSQL("drop table if exists table_temp");
			  db.execSQL("drop table if exists table_works");
			  db.execSQL("drop table if exists table_7alah");
			  db.execSQL("drop table if exists sent_table");
			  db.execSQL("drop table if exists table_PublicNots");
			  db.execSQL("drop table if exists TABLE_Discussion");
			  onCreate(db);
		  }
		  

			  }

	 
	 }
