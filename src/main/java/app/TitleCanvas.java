/*
 * Shows a full-screen, paged list of entries decoded from a byte blob stored under the key "MP",
 * each drawn as an image, a wrapped label or both, with the selection outlined. start decodes the
 * blob, sizes the rows and starts a polling thread. paint, keyPressed and the reload thread then
 * share page, selected, lastIndex and rowsPerPage. Opening an entry hands its action to the
 * platform, starts the game, or fetches over HTTP and decodes again. If the canvas is still shown
 * 3.5 s after a platform request, the thread asks whether to exit.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.net.HttpLoader;
import app.net.MFI;

public final class TitleCanvas 
	extends Canvas 
	implements Runnable, MFI {

	public static boolean isDebug = false;
	public static boolean isEnabled = true;
	
	private AppBase controller = null;
	private HttpLoader loader;
	

	private Font font = null;
	private Image titleImage = null;
	private String[] titles = null;
	
	/**
	 * Replaced as a whole only when loadData decodes at least one entry, so a failed load keeps
	 * the old list.
	 */
	private Vector items;

	/**
	 * Recomputed by layout; page * rowsPerPage is the first visible index.
	 */
	private int rowsPerPage = 4;	//每页方格数量
	private int page = 0;			//当前页
	private int selected = 0;		//已选择的格子
	/**
	 * Set to items.size() - 1 after each successful load; navigation wraps at it.
	 */
	private int lastIndex = 0;		//最后一个格子

	private int imageWidth = 48;
	private int imageHeight = 48;
	private int margin = 10;		//边距
	private int spacing = 10;		//间隔
	private int padding = 2;		//边衬
	

	//需要重新布局
	private boolean layoutDirty = false;

	public TitleCanvas(AppBase controller){
		this.controller = controller;
		this.setFullScreenMode(true);
		
		this.font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		items = new Vector();
	}
	
	/**
	 * Each call that returns true starts one more polling thread.
	 */
	public final boolean start(){		
		selected = 0;
		
		boolean hasData = loadData();
		if(hasData){
			layout();
			lastIndex = items.size() - 1;
			(new Thread(this)).start();			
		}
		
		return hasData;
	}
	
	//加载数据
	private boolean loadData(){
		
		// Blob layout: a 4-byte header length N, UTF-8 lines in bytes 4 to N - 1, then entry
		// images back to back.
		byte[] buffer = AppBase.doMemoryByte(false, "MP", null);
		if(buffer == null || buffer.length < 4)
			return false;

		if(titleImage == null){
			titleImage = loadImage("/kjf/title.png");
		}
		
		//加载数据
		Vector its = new Vector();
		byte[] header = new byte[4];
		System.arraycopy(buffer, 0, header, 0, 4);
		// A failed read yields 0, which fails the len < 4 check.
		int len = readHeaderLength(header);			
		if(len < 4 || len > buffer.length)
			return false;
		
		try{
			Hashtable sizes = new Hashtable();
			Hashtable blob = new Hashtable();
			TitleItem item;

			//读取标题元数据
			String[] ts = Utils.split(new String(buffer, 4, len - 4, "UTF-8"), "\n");
			Vector tts = new Vector();
			
			// A line starting with "title" adds its text after the sixth character as a title
			// line. Any other line becomes an entry whose key and byte size are recorded, and a
			// repeated key keeps the last size.
			for(int i = 0; i < ts.length; i++){
				if(ts[i] != null && ts[i].startsWith("title")){
					if(ts[i].length() > 6){
						tts.addElement(ts[i].substring(6));
					}
				}
				else{
					item = new TitleItem(this, ts[i]);
					its.addElement(item);
					sizes.put(item.key, "" + item.size);
				}
			}
			
			if(tts.size() > 0){
				titles = new String[tts.size()];
				tts.copyInto(titles);
			}

			//读取二进制元数据
			int pos = len;
			// Images are read for keys "0", "1", … up to the count of distinct keys minus one, so
			// bytes line up only for such keys; e.g. sizes 100, 0, 50 for keys 0, 1, 2 take 100
			// bytes, then none, then the next 50.
			for(int i = 0 ; i < sizes.size(); i++){
				if(sizes.get(i + "") != null && Integer.valueOf(sizes.get(i + "").toString()).intValue() > 0 ){
					int size = Integer.valueOf(sizes.get(i + "").toString()).intValue();
					if(size > buffer.length - pos)
						return false;
					byte[] data = new byte[size];
					System.arraycopy(buffer, pos, data, 0, data.length);
					blob.put(i + "", data);
					pos += data.length;
				}
			}
			
			//为各项创建图片
			for(int i = 0; i < its.size(); i++){
				item = (TitleItem)its.elementAt(i);
				if(blob.get(item.key) != null){
					byte[] data = (byte[])blob.get(item.key);
					if(data != null && data.length > 0){
						try{
							ByteArrayInputStream bin = new ByteArrayInputStream(data);
							// An undecodable image leaves item.image null, so the entry is drawn
							// as text only.
							item.image = Image.createImage(bin);
							bin.close();
						}
						catch(Exception e1){ 
						}
					}
				}
			}
			blob.clear();
			
			// An empty list, an image running past the end, or any exception such as a non-numeric
			// size returns false and keeps the current entries.
			if(its.size() > 0){
				items = its;
				return true;
			}
		}
		catch(Exception e1){	
		}
		
		return false;		
	}
	
	
	/**
	 * The tallest entry image (the first among equals) sets the cell size; rows are then fitted
	 * into the height left after the title image, the title lines and the bottom key labels.
	 */
	private void layout(){

		Image image = null;
		if(items != null && items.size() > 0){
			TitleItem item;
			Image img;
			for(int i = 0; i < items.size(); i++){				
				if((item = (TitleItem)items.elementAt(i)) != null){
					img = item.image;
					if(image == null || 
							(image != null && img != null && img.getHeight() > image.getHeight())){
						image = img;
					}
				}
			}
		}
		
		if(image != null){
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			
			int availableHeight = this.getHeight() - this.font.getHeight();			//减去底部按键文字高度
			if(titleImage != null)
				availableHeight -= titleImage.getHeight();

			if(titles != null)
				availableHeight -= this.font.getHeight() * titles.length;
			
			// Example: 200 px free, a 48 px image and 10 px spacing give 3 rows, and spacing
			// becomes (200-144)/4 = 14. That widened spacing is the input to the next layout.
			// A page keeps one row even where one does not fit.
			rowsPerPage = Math.max(1, availableHeight / (imageHeight + spacing));				//页面可显示格子数量
			// If no row fits, spacing turns negative: 40 px free with a 48 px image gives
			// (40-48)/2 = -4.
			spacing = (availableHeight - rowsPerPage * imageHeight) / (rowsPerPage + 1);			//格子之间的间隔
		}
	}
	

	protected final void paint(Graphics g){

		if(layoutDirty){
			layoutDirty = false;
			layout();
		}

		g.setColor(0x0000FF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
			
		int xcount = this.getWidth();
		int ycount = this.getHeight();
		
		g.setClip(0, 0, this.getWidth(), this.getHeight());

		//渐变背景
		for(int i = 0; i < ycount; i++){
			// Fades from (212,234,196) at the top toward (140,206,100) at the bottom.
			g.setColor(212 - (24 * 3 * i / ycount), 234 - (28 * i / ycount), 196 - (32 * 3 * i / ycount));
			g.drawLine(0, i, xcount, i);
		}

		//标题图片
		int bgHeight = 0;
		if(this.titleImage != null){
			bgHeight += titleImage.getHeight();
			int bgX = (this.getWidth() - titleImage.getWidth()) / 2;
			g.drawImage(titleImage, bgX, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		g.setFont(this.font);
		int fontHeight = font.getHeight();
		int rely = 0;
		int x;
		String txt;

		//绘制标题
		int y = bgHeight;
	
		g.setColor(0);
		
		if(titles != null && titles.length > 0){
			y += this.padding;
			x = this.getWidth() / 2;
			for(int i = 0; i < titles.length; i++){
				g.drawString(titles[i], x, y, Graphics.TOP | Graphics.HCENTER);
				y += fontHeight;
			}
		}
		
		
		//绘制图标
		y = y - this.spacing;
		// Moving rely up by spacing and down by two paddings puts the first row's top at y + 4;
		// each later row starts imageHeight + spacing lower.
		x = this.margin;
		rely = y + (padding << 1);

		int firstAppIndex = page * rowsPerPage;		
		if(firstAppIndex > items.size() - 1)
			firstAppIndex = 0;
		
		// The selection is pulled onto the visible page: with 3 rows, page 1 shows entries 3 to 5
		// and a selection of 7 becomes 3.
		if(selected < firstAppIndex || selected >= (firstAppIndex + rowsPerPage)){
			selected = firstAppIndex;	//滑动到新页
		}
		
		for(int m = firstAppIndex; m < items.size() && m < firstAppIndex + rowsPerPage; m++){

			Image image = null;
			TitleItem item;
			if((item = (TitleItem)items.elementAt(m)) != null){
					image = item.image;
			}
			
			boolean hasTxt = (txt = item.label) != null && txt.length() > 1;
			boolean hasImg = (image != null);
			
			int ox = x;			
			int oy = 0;
			
			// The image sits at the left margin, with the label wrapped to its right in the width
			// left after the image and both margins.
			if(hasTxt && hasImg){
				
				oy = rely + this.spacing;
				g.drawImage(image, ox, oy, Graphics.LEFT | Graphics.TOP);
				drawWrappedText(g, item.label
						, ox + this.imageWidth, oy - (this.spacing / 2) + 1
						, this.getWidth() - this.imageWidth - (this.margin << 1)
						, this.imageHeight + this.spacing);//写字
				
				rely = oy + this.imageHeight;
			}
			else if(hasImg){

				oy = rely + this.spacing;
				
				g.drawImage(image, this.getWidth() / 2, oy + this.imageHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				rely = oy + this.imageHeight;
			}
			else if(hasTxt){

				oy = rely + this.spacing;

				drawWrappedText(g, item.label
						, ox, oy - (this.spacing / 2) + 1
						, this.getWidth() - (this.margin << 1)
				         , this.imageHeight + this.spacing);//写字
				
				rely = oy + this.imageHeight;	
			}
			
			
			//绘制边框
			int x1 = this.margin - 5;
			// The frame spans the width less 5 px on each side, starting half a spacing above the
			// row; the black outline sits 2 px inside it.
			int y1 = oy - (this.spacing / 2);
			int w = this.getWidth() - ((this.margin - 5) << 1);
			int h = this.imageHeight + this.spacing;

			g.setColor(0);
			g.drawRect(x1 + 2, y1 + 2, w - 4, h - 4);

			//绘制被选择的格子
			g.setColor(0xF17405);
			if(m == selected){
				
				for(int i = -1; i < 2; i++){
					g.drawRect(x1 + i, y1 + i, w - (i << 1), h - (i << 1));	
				}
				
			}
		}

		//在底部绘制按键文字
		String btLeft = "下载";
		String btRight = "进入游戏";
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0);
		if(selected >= 0 
				&& (txt = ((TitleItem)items.elementAt(selected)).action) != null 
					&& txt.startsWith("#")){
			btLeft = "确定";
		}
		g.drawString(btLeft, this.padding, this.getHeight() - this.padding, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(btRight, this.getWidth() - this.padding, this.getHeight() - this.padding
				, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Breaks at whichever character overflows, not at word gaps, and centres the block using an
	 * estimated line count.
	 */
	private void drawWrappedText(Graphics g
			, String txt
			, int x, int y
			, int w, int h){
		
		x = x + padding;
		
		w = w - padding;
		
		char[] chars = new char[txt.length()];
		txt.getChars(0, txt.length(), chars, 0);
		
		final int fw = font.charsWidth(chars, 0, chars.length);
		// E.g. text 250 px wide with w 100 gives 3 lines; h 58 with a 14 px font fits 58/16 = 3
		// rows, so y moves down (58-42)/2 = 8.
		final int lines = fw % w == 0 ? fw / w : fw / w + 1;
		final int rows = h / (padding + font.getHeight());
		y += (h - ((lines < rows ? lines : rows) * font.getHeight())) / 2;
		
		int tw = 0;
		int drawnHeight = 0;	//已绘制的高度

		String line = "";
		g.setColor(0);
		char ch;
		for(int b = 0; b < txt.length(); b++){
			ch = txt.charAt(b);
			
			tw += font.charWidth(ch);
			// Lines break only while more than one font height remains; after that, characters
			// keep joining the current line, which the final check may then skip.
			if(tw > w && (h - drawnHeight) > font.getHeight()){
				
				g.drawString(line, x, y, Graphics.LEFT | Graphics.TOP);
				
				line = "";
				y += font.getHeight();
				drawnHeight += font.getHeight();
				
				line += ch;
				tw = font.charWidth(ch);
			}
			else{
				
				line += ch;
			}
		}
		
		//最后一行
		if((h - drawnHeight) > font.getHeight()){
			g.drawString(line, x, y, Graphics.LEFT | Graphics.TOP);
		}
		
	}
	
	
	protected final void sizeChanged(int w, int h){
		layoutDirty = true;
		repaint();
	}
	
	/**
	 * Left and right jump 4 entries, up and down 1, and page follows the selection; passing an end
	 * wraps, e.g. with lastIndex 9, left from 2 gives 9 and right from 7 gives 0.
	 */
	protected final void keyPressed(int keyCode){
		
		int key = this.getGameAction(keyCode);
		switch(key){
			case Canvas.LEFT:
				selected = selected - 4;
				if(selected < 0)
					selected = lastIndex;
				page = selected / rowsPerPage;
				break;
			case Canvas.RIGHT:
				selected = selected + 4;
				if(selected > lastIndex)
					selected = 0;
				page = selected / rowsPerPage;
				break;
			case Canvas.UP:
				selected--;
				if(selected < 0)
					selected = lastIndex;
				page = selected / rowsPerPage;
				break;
			case Canvas.DOWN:
				selected++;
				if(selected > lastIndex)
					selected = 0;
				page = selected / rowsPerPage;
				break;
			case Canvas.FIRE:
				openItem(selected);
				return;
			default:
			{
				// Keys without a game action go through Utils.toAction: -6 opens like FIRE, and -7
				// starts the game.
				int k = Utils.toAction(keyCode, this.getKeyName(keyCode));
				if(k == -6){	//下载
					openItem(selected);
					return;
				}
				if(k == -7){	//启动游戏
					controller.startGame();
					return;
				}
				break;
			}
		}
		
		if(key == Canvas.LEFT
				|| key == Canvas.RIGHT 
				|| key == Canvas.UP 
				|| key == Canvas.DOWN)	repaint();
	}
	
	protected final void keyReleased(int keyCode){
		
	}
	
	
	private void openItem(int index){
		
		try{	
			String tmp;
			if((tmp = ((TitleItem)items.elementAt(index)).action) == null)
				return;
			
			if(tmp.startsWith("#")){	//内部指令				
				if(tmp.length() > 2){
					
					final String command = tmp.substring("#".length());
					final TitleCanvas self = this;

					if(command.toLowerCase().startsWith("reload:http://")){
						// The fetch runs on a thread of its own, so keys and painting go on meanwhile.
						(new Thread(new Runnable(){
							public void run(){

								String params = null;
						
								String href = command.substring("reload:".length());
						
								if(href != null){
									if(self.loader == null)
										self.loader = new HttpLoader(self);
	
									//拼接URL参数
									String[] ps = Utils.split(self.controller.url, ",");
									if(ps != null){
										params = self.loader.request(null, ps.length > 0 ? ps[0] : null
												, ps.length > 1 ? ps[1] : null
												, ps.length > 2 ? ps[2] : null
												, ps.length > 3 ? ps[3] : null
												, ps.length > 4 ? ps[4] : null
												, ps.length > 5 ? ps[5] : null);
									}
							
									if(params != null && !"".equals(params)){
								
										if(!href.endsWith("?"))
											href += "?";
										href += params;
									}
							
									if(self.loader.fetch(href, null, null)){
								
										if(self.loadData()){
											self.layout();
											// The selection resets to the first entry; page stays,
											// and paint falls back to page 0 if it is past the
											// end.
											self.selected = 0;
											self.lastIndex = self.items.size() - 1;
									
											self.repaint();
										}
									}
								}
							}
						})).start();
					}
					
				}
				else{
					controller.startGame();
				}
			}
			else{
				
				controller.midlet.platformRequest(tmp);
				// Arms the exit prompt in run; it stays unset if platformRequest throws.
				launchTime = System.currentTimeMillis();
			}

		}catch(Exception ex){
			
		}
	}
	
	//////////////////////////////////////////////
	
	public final void addMessage(String txt){
		
	}

	public final void alert(String title, String msg, boolean askConfirm, String[] btns, int clickHandler){
		
		
	}
	
	public final String notifyUrl(String v, String o, String btn1, String btn2, String url, String params, String[] tags, String useragent){
		
		//未实现
		return null;
	}
	
	public final void saveToMem(String key, String values){
		if(values == null || "".equals(values))
			return;
		
		AppBase.doMemoryString(true, key, values, null);
	}
	
	public final String getFromMem(String key){
		return AppBase.doMemoryString(false, key, null, null);
	}
	
	//////////////////////////////////////////////////////////////////////
	//便捷函数
	
	private static Image loadImage(String path){
		
		Image img = null;
		try{	
			img = Image.createImage(path);
		}
		catch(IOException e1){  }
		
		return img;
	}

	//从头部字节中，返回body开始的位置
	private static int readHeaderLength(byte[] header){
			
		// Reads the first four bytes as a big-endian int, e.g. 00 00 00 28 gives 40; null, empty
		// or short input gives 0.
		int ret = 0;
		ByteArrayInputStream bin = null;
		DataInputStream din = null;
		
		if(header != null && header.length > 0){
			try{	
				bin = new ByteArrayInputStream(header);
				din = new DataInputStream(bin);
								
				ret = din.readInt();
				
				din.close();
				bin.close();				
			}
			catch(Exception ex){  }
		}

		return ret;
	}	
	
	
	/////////////////////////////////////////////////////
	private long launchTime;			//打开网页的时间
	
	
	public final void run(){
		
		// One loop runs per successful start call. It polls every 10 ms and ends only when the
		// controller stops.
		while(!controller.stopped){
		
			// Positive only between a platform request and its prompt or cancellation.
			if(launchTime > 0){
				if(!this.isShown()){	//如果用户划走了，就取消	
					
					launchTime = 0;
				}
				else{
					
					if((System.currentTimeMillis() - launchTime) > (20 * 175)){
						launchTime = 0;
    			    	
    			    	//询问是否退出程序

					    	Alert alert = new Alert("提示", "您可能需要退出程序才能浏览网页，是否退出？"
					    			, null, AlertType.CONFIRMATION);
					    	alert.setTimeout(Alert.FOREVER);
					    	
					    	// onCommand tells these apart by priority: 1 exits, and any other
					    	// shows the canvas again.
					    	alert.addCommand(new Command("确定", Command.OK, 1));
					    	alert.addCommand(new Command("取消", Command.CANCEL, 2));
		                	alert.setCommandListener(new CommandHandler(this));
		                	
		                	controller.showAlert(alert);
					}
				}
			}
			
			try{
				Thread.sleep(10);
			}
			catch(Exception e1){  }
		}
	}

	
	//临时保存数据
	public static void saveData(byte[] data){
		if(data != null && data.length > 0){
			AppBase.doMemoryByte(true, "MP", data);
		}
	}

	
	/**
	 * Relies on run's alert, where OK has priority 1.
	 */
	public final void onCommand(Command c){
		if(c.getPriority() == 1){
			this.controller.exit();
		}
		else{
			this.controller.show(this);
		}
	}

	public final MIDlet getMidlet(){
		return controller.midlet;
	}
	
}
