package pt.elsif.agleitura;

import java.util.Locale;

/**
 * A column of a ListViewManager: the query's field it shows, its caption and width (0: not shown,
 * still readable), alignment (0 left, 1 right, 2 centre) and type:
 * 0 text, 1 date ("yyyy-MM-dd..." shown dd-MM-yyyy), 2 number with `decimals` decimals,
 * 3 a value of `list` ("0=Não;1=Sim": the text of the value), 4 whole number.
 * hidden: not shown, still readable. fill: the column also takes the width left over.
 */
public class ListViewColumn
{
	public String field="",caption="",list="";
	public int width=0,align=0,type=0,decimals=0;
	public int paddingLeft=0,paddingRight=0;
	public boolean hidden=false,fill=false;

	public ListViewColumn(String field,String caption,int width,int align,int type,String list,int decimals)
	{
		this.field=field;
		this.caption=caption;
		this.width=width;
		this.align=align;
		this.type=type;
		this.list=list;
		this.decimals=decimals;
	}

	public ListViewColumn(String field,String caption,int width,int align,int type,String list,int decimals,boolean hidden)
	{
		this(field,caption,width,align,type,list,decimals);
		this.hidden=hidden;
	}

	public ListViewColumn(String field,String caption,int width,int align,int type,String list,int decimals,boolean hidden,boolean fill)
	{
		this(field,caption,width,align,type,list,decimals,hidden);
		this.fill=fill;
	}

	public ListViewColumn(String field,String caption,int width,int align,int type,String list,int decimals,int paddingLeft,int paddingRight)
	{
		this(field,caption,width,align,type,list,decimals);
		this.paddingLeft=paddingLeft;
		this.paddingRight=paddingRight;
	}

//--------------------------------------------------------------------------------------------------
	/** The column shows on screen. */
	public boolean isVisivel()
	{
		return(!hidden && width>0);
	}

	/** The value as the column shows it. A value that does not fit the type is shown as it is. */
	public String Formata(String valor)
	{
		try
		{
			switch (type)
			{
				case 1:
					if (valor.length()>=10 && valor.charAt(4)=='-')
						return(valor.substring(8,10)+"-"+valor.substring(5,7)+"-"+valor.substring(0,4));
					break;
				case 2:
					return(String.format(Locale.getDefault(),"%."+decimals+"f",Double.parseDouble(valor)));
				case 3:
					for (String par:list.split(";"))
						if (par.substring(0,par.indexOf("=")).equals(valor))
							return(par.substring(par.indexOf("=")+1));
					break;
				case 4:
					return(String.valueOf(Math.round(Double.parseDouble(valor))));
			}
		}
		catch (Exception e) {}
		return(valor);
	}
}
