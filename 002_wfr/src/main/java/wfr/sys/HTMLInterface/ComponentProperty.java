/*
 * Maps each component property constant to the string key it is known by, so lookups by key and
 * key listings can be done in one place. Each constant passes its key to the constructor, which
 * stores it in the description field; getDescription returns that key. getByDescription goes the
 * other way: it scans the constants in declaration order and returns the first whose key matches
 * the given text, ignoring case. toXML walks the same constants and prints one PROPERTY line per
 * key, and main just calls toXML so the listing can be produced from the command line.
 */
package wfr.sys.HTMLInterface;

import wfr.util.Functions;

/**
 * The enum holds no state beyond each constant's key, so constants are fixed after class loading
 * and can be shared freely.
 */
public enum ComponentProperty {
	
	/**
	 * Each constructor argument is the key that getByDescription matches and toXML prints; the
	 * constant name itself is never compared, so renaming a constant leaves lookups unchanged
	 * while editing the string changes them.
	 */
	ABA ("Aba"),
	ABA_LOCALIZAR ("AbaLocalizar"),
	ABA_LOCALIZAR_PERMITIR_IMPORTAR_DADOS ("AbaLocalizarPermitirImportarDados"),
	ABA_LOCALIZAR_PERMITIR_ORDERNAR_GRADE ("AbaLocalizarPermitirOrdenarGrade"),
	ABA_LOCALIZAR_PERMITIR_RELATORIO_HTML ("AbaLocalizarPermitirRelatorioHtml"),
	ABA_LOCALIZAR_PERMITIR_RELATORIO_LISTAGEM ("AbaLocalizarPermitirRelatorioListagem"),
	ABA_LOCALIZAR_PERMITIR_RELATORIO_TXT ("AbaLocalizarPermitirRelatorioTxt"),
	ABA_LOCALIZAR_PERMITIR_RELATORIO_XML ("AbaLocalizarPermitirRelatorioXml"),
	ABA_LOCALIZAR_PERMITIR_REMOVER_ORDENACAO_GRADE ("AbaLocalizarPermitirRemoverOrdenacaoGrade"),
	ABAS ("Abas"),
	ADICIONAR_ITEM ("AdicionarItem"),
	ADICIONAR_TODOS ("AdicionarTodos"),
	AJUDA ("Ajuda"),
	ALIGNMENT ("Alignment"),
	ALTURA ("Altura"),
	ALTURA_CABECALHO ("AlturaCabecalho"),
	ALTURA_LINHA ("AlturaLinha"),
	ALTURA_ZOOM ("AlturaZoom"),
	ANGULO_ORTOGONAL ("AnguloOrtogonal"),
	AGRUPAR_LEGENDA ("AgruparLegenda"),
	APARECER_EM_LEGENDA ("AparecerEmLegenda"),
	APENAS_LEITURA ("ApenasLeitura"),
	APRESENTACAO ("Apresentacao"),
	ARQUIVO ("Arquivo"),
	ATRIBUTOS ("Atributos"),
	AUTO_COMPLETAR ("AutoCompletar"),
	AUTO_EXPANDIR ("AutoExpandir"),
	AVANCADO ("Avancado"),
	BARRA_DE_ROLAGEM ("BarraDeRolagem"),
	BORDA ("Borda"),
	BOTAO_FECHAR ("BotaoFechar"),
	BOTAO_MAXIMIZAR ("BotaoMaximizar"),
	BOTAO_MINIMIZAR ("BotaoMinimizar"),
	BUSCA_INCREMENTAL ("BuscaIncremental"),
	CAMPO ("Campo"),
	CAMPO_CHAVE ("CampoChave"),
	CAMPO_CHAVE_PRINCIPAL ("CampoChavePrincipal"),
	CAMPO_CHAVE_SELECIONADOS ("CampoChaveSelecionados"),
	CAMPO_COD_IMP_DIGITAL ("CampoCodImpDigital"),
	CAMPO_DATA_FIM ("CampoDataFim"),
	CAMPO_DATA_INICIO ("CampoDataInicio"),
	CAMPO_ETIQUETA ("CampoEtiqueta"),
	CAMPO_ICONE ("CampoIcone"),
	CAMPO_LISTA ("CampoLista"),
	CAMPO_LISTA_CRIPTOGRAFADO ("CampoListaCriptografado"),
	CAMPO_LISTA_PRINCIPAL ("CampoListaPrincipal"),
	CAMPO_LISTA_SELECIONADOS ("CampoListaSelecionados"),
	CAMPO_PAI ("CampoPai"),
	CAMPO_PROXIMA_TAREFA ("CampoProximaTarefa"),
	CAMPO_TAREFA ("CampoTarefa"),
	CAMPO_VALOR ("CampoValor"),
	CAMPO_VALOR_RAIO ("CampoValorRaio"),
	CAMPO_VALOR_Y ("CampoValorY"),
	CAMPO_VERSAO ("CampoVersao"),
	CARGA_POSTERGADA ("CargaPostergada"),
	CENTRALIZACAO_EIXO_X ("CentralizacaoEixoX"),
	CENTRALIZACAO_EIXO_Y ("CentralizacaoEixoY"),
	CENTRALIZADO ("Centralizado"),
	CENTRALIZADO_VERTICAL ("CentralizadoVertical"),
	CHAMA_SUB_FORM ("ChamaSubForm"),
	CIRCULAR ("Circular"),
	CLASSE_COMPONENTE ("ClasseComponente"),
	CLASSE_CSS ("ClasseCss"),
	NOME_CLASSE_CSS ("NomeClasseCss"),
	/**
	 * The keys here are upper case, but getByDescription compares with equalsIgnoreCase, so "cnpj"
	 * or "Cpf" still resolve to these constants.
	 */
	CNPJ ("CNPJ"),
	CODIGO ("Codigo"),
	CODIGO_FORM ("CodigoForm"),
	COLUNAS ("Colunas"),
	CONDICAO_CRIACAO ("CondicaoCriacao"),
	/**
	 * Declaration order is the order values() returns, so toXML prints Conexao1Nome and
	 * Conexao1WFRE, then the 10 pair, then 2 through 9, and lookups scan in that same order.
	 */
	CONEXAO_1_NOME ("Conexao1Nome"),
	CONEXAO_1_WFRE ("Conexao1WFRE"),
	CONEXAO_10_NOME ("Conexao10Nome"),
	CONEXAO_10_WFRE ("Conexao10WFRE"),
	CONEXAO_2_NOME ("Conexao2Nome"),
	CONEXAO_2_WFRE ("Conexao2WFRE"),
	CONEXAO_3_NOME ("Conexao3Nome"),
	CONEXAO_3_WFRE ("Conexao3WFRE"),
	CONEXAO_4_NOME ("Conexao4Nome"),
	CONEXAO_4_WFRE ("Conexao4WFRE"),
	CONEXAO_5_NOME ("Conexao5Nome"),
	CONEXAO_5_WFRE ("Conexao5WFRE"),
	CONEXAO_6_NOME ("Conexao6Nome"),
	CONEXAO_6_WFRE ("Conexao6WFRE"),
	CONEXAO_7_NOME ("Conexao7Nome"),
	CONEXAO_7_WFRE ("Conexao7WFRE"),
	CONEXAO_8_NOME ("Conexao8Nome"),
	CONEXAO_8_WFRE ("Conexao8WFRE"),
	CONEXAO_9_NOME ("Conexao9Nome"),
	CONEXAO_9_WFRE ("Conexao9WFRE"),
	CONTAINER ("Container"),
	CONTEUDO ("Conteudo"),
	CONTEUDO_MARCAS ("ConteudoMarcas"),
	COR ("Cor"),
	COR_CONDICIONAL ("CorCondicional"),
	COR_ELEMENTO_ATIVO ("CorElementoAtivo"),
	COR_LEGENDA ("CorLegenda"),
	COR_PARA_CADA ("CorParaCada"),
	/**
	 * These two keys start lower case, unlike most others; lookup still finds them from
	 * "ConsultaSQL" because case is ignored, but toXML prints them exactly as written here.
	 */
	CONSULTASQL ( "consultaSQL" ),
	CONSULTASQLATIVIDADE ( "consultaSQLAtividade" ),
	CPF ("CPF"),
	CRIPTOGRAFADO ("Criptografado"),
	CRITERIA ("Criteria"),
	CURRENT_API_VERSION ("CurrentAPIVersion"),
	CURRENT_WEBRUN_VERSION ("CurrentWebrunVersion"),
	DEGRAU ("Degrau"),
	DESABILITAR_DUPLO_CLIQUE ("DesabilitarDuploClique"),
	DESCRICAO ("Descricao"),
	DESCRICAO_PRINCIPAL ("DescricaoPrincipal"),
	DESCRICAO_SELECIONADOS ("DescricaoSelecionados"),
	DICA ("Dica"),
	DISPOSICAO ("Disposicao"),
	DISPOSICAO_LEGENDA ("DisposicaoLegenda"),
	DISTANCIA_MAIOR_FATIA ("DistanciaMaiorFatia"),
	/**
	 * The key is "DuploClique", not a spelling of the constant name, so
	 * getByDescription("DuploClicar") returns null while getByDescription("DuploClique") returns
	 * DUPLO_CLICAR.
	 */
	DUPLO_CLICAR ("DuploClique"),
	EDITAR_AO_DUPLO_CLICAR ("EditarAoDuploClicar"),
	EDITAVEL ("Editavel"),
	EIXO_DIREITO_AUTO_MAXIMO ("EixoDireitoAutoMaximo"),
	EIXO_DIREITO_AUTO_MINIMO ("EixoDireitoAutoMinimo"),
	EIXO_DIREITO_AUTOMATICO ("EixoDireitoAutomatico"),
	EIXO_DIREITO_BASE_LOG ("EixoDireitoBaseLog"),
	EIXO_DIREITO_DESLOC_MAXIMO ("EixoDireitoDeslocMaximo"),
	EIXO_DIREITO_DESLOC_MINIMO ("EixoDireitoDeslocMinimo"),
	EIXO_DIREITO_FONTE ("EixoDireitoFonte"),
	EIXO_DIREITO_INCREMENTO ("EixoDireitoIncremento"),
	EIXO_DIREITO_INVERTIDO ("EixoDireitoInvertido"),
	EIXO_DIREITO_LOGARITMICO ("EixoDireitoLogaritmico"),
	EIXO_DIREITO_MAXIMO ("EixoDireitoMaximo"),
	EIXO_DIREITO_MINIMO ("EixoDireitoMinimo"),
	EIXO_DIREITO_MOSTRAR_GRADE ("EixoDireitoMostrarGrade"),
	EIXO_DIREITO_ROTULO_ANGULO ("EixoDireitoRotuloAngulo"),
	EIXO_DIREITO_ROTULO_FONTE ("EixoDireitoRotuloFonte"),
	EIXO_DIREITO_ROTULO_FORMATO ("EixoDireitoRotuloFormato"),
	EIXO_DIREITO_ROTULO_POSICAO_FINAL ("EixoDireitoRotuloPosicaoFinal"),
	EIXO_DIREITO_ROTULO_POSICAO_INICIAL ("EixoDireitoRotuloPosicaoInicial"),
	EIXO_DIREITO_ROTULO_SEPARACAO ("EixoDireitoRotuloSeparacao"),
	EIXO_DIREITO_TITULO ("EixoDireitoTitulo"),
	EIXO_DIREITO_VISIVEL ("EixoDireitoVisivel"),
	EIXO_ESQUERDO_AUTO_MAXIMO ("EixoEsquerdoAutoMaximo"),
	EIXO_ESQUERDO_AUTO_MINIMO ("EixoEsquerdoAutoMinimo"),
	EIXO_ESQUERDO_AUTOMATICO ("EixoEsquerdoAutomatico"),
	EIXO_ESQUERDO_BASE_LOG ("EixoEsquerdoBaseLog"),
	EIXO_ESQUERDO_DESLOC_MAXIMO ("EixoEsquerdoDeslocMaximo"),
	EIXO_ESQUERDO_DESLOC_MINIMO ("EixoEsquerdoDeslocMinimo"),
	EIXO_ESQUERDO_FONTE ("EixoEsquerdoFonte"),
	EIXO_ESQUERDO_INCREMENTO ("EixoEsquerdoIncremento"),
	EIXO_ESQUERDO_INVERTIDO ("EixoEsquerdoInvertido"),
	EIXO_ESQUERDO_LOGARITMICO ("EixoEsquerdoLogaritmico"),
	EIXO_ESQUERDO_MAXIMO ("EixoEsquerdoMaximo"),
	EIXO_ESQUERDO_MINIMO ("EixoEsquerdoMinimo"),
	EIXO_ESQUERDO_MOSTRAR_GRADE ("EixoEsquerdoMostrarGrade"),
	EIXO_ESQUERDO_ROTULO_ANGULO ("EixoEsquerdoRotuloAngulo"),
	EIXO_ESQUERDO_ROTULO_FONTE ("EixoEsquerdoRotuloFonte"),
	EIXO_ESQUERDO_ROTULO_FORMATO ("EixoEsquerdoRotuloFormato"),
	EIXO_ESQUERDO_ROTULO_POSICAO_FINAL ("EixoEsquerdoRotuloPosicaoFinal"),
	EIXO_ESQUERDO_ROTULO_POSICAO_INICIAL ("EixoEsquerdoRotuloPosicaoInicial"),
	EIXO_ESQUERDO_ROTULO_SEPARACAO ("EixoEsquerdoRotuloSeparacao"),
	EIXO_ESQUERDO_TITULO ("EixoEsquerdoTitulo"),
	EIXO_ESQUERDO_VISIVEL ("EixoEsquerdoVisivel"),
	EIXO_INFERIOR_AUTO_MAXIMO ("EixoInferiorAutoMaximo"),
	EIXO_INFERIOR_AUTO_MINIMO ("EixoInferiorAutoMinimo"),
	EIXO_INFERIOR_AUTOMATICO ("EixoInferiorAutomatico"),
	EIXO_INFERIOR_BASE_LOG ("EixoInferiorBaseLog"),
	EIXO_INFERIOR_DESLOC_MAXIMO ("EixoInferiorDeslocMaximo"),
	EIXO_INFERIOR_DESLOC_MINIMO ("EixoInferiorDeslocMinimo"),
	EIXO_INFERIOR_FONTE ("EixoInferiorFonte"),
	EIXO_INFERIOR_INCREMENTO ("EixoInferiorIncremento"),
	EIXO_INFERIOR_INVERTIDO ("EixoInferiorInvertido"),
	EIXO_INFERIOR_LOGARITMICO ("EixoInferiorLogaritmico"),
	EIXO_INFERIOR_MAXIMO ("EixoInferiorMaximo"),
	EIXO_INFERIOR_MINIMO ("EixoInferiorMinimo"),
	EIXO_INFERIOR_MOSTRAR_GRADE ("EixoInferiorMostrarGrade"),
	EIXO_INFERIOR_ROTULO_ANGULO ("EixoInferiorRotuloAngulo"),
	EIXO_INFERIOR_ROTULO_FONTE ("EixoInferiorRotuloFonte"),
	EIXO_INFERIOR_ROTULO_FORMATO ("EixoInferiorRotuloFormato"),
	EIXO_INFERIOR_ROTULO_POSICAO_FINAL ("EixoInferiorRotuloPosicaoFinal"),
	EIXO_INFERIOR_ROTULO_POSICAO_INICIAL ("EixoInferiorRotuloPosicaoInicial"),
	EIXO_INFERIOR_ROTULO_SEPARACAO ("EixoInferiorRotuloSeparacao"),
	EIXO_INFERIOR_TITULO ("EixoInferiorTitulo"),
	EIXO_INFERIOR_VISIVEL ("EixoInferiorVisivel"),
	EIXO_SUPERIOR_AUTO_MAXIMO ("EixoSuperiorAutoMaximo"),
	EIXO_SUPERIOR_AUTO_MINIMO ("EixoSuperiorAutoMinimo"),
	EIXO_SUPERIOR_AUTOMATICO ("EixoSuperiorAutomatico"),
	EIXO_SUPERIOR_BASE_LOG ("EixoSuperiorBaseLog"),
	EIXO_SUPERIOR_DESLOC_MAXIMO ("EixoSuperiorDeslocMaximo"),
	EIXO_SUPERIOR_DESLOC_MINIMO ("EixoSuperiorDeslocMinimo"),
	EIXO_SUPERIOR_FONTE ("EixoSuperiorFonte"),
	EIXO_SUPERIOR_INCREMENTO ("EixoSuperiorIncremento"),
	EIXO_SUPERIOR_INVERTIDO ("EixoSuperiorInvertido"),
	EIXO_SUPERIOR_LOGARITMICO ("EixoSuperiorLogaritmico"),
	EIXO_SUPERIOR_MAXIMO ("EixoSuperiorMaximo"),
	EIXO_SUPERIOR_MINIMO ("EixoSuperiorMinimo"),
	EIXO_SUPERIOR_MOSTRAR_GRADE ("EixoSuperiorMostrarGrade"),
	EIXO_SUPERIOR_ROTULO_ANGULO ("EixoSuperiorRotuloAngulo"),
	EIXO_SUPERIOR_ROTULO_FONTE ("EixoSuperiorRotuloFonte"),
	EIXO_SUPERIOR_ROTULO_FORMATO ("EixoSuperiorRotuloFormato"),
	EIXO_SUPERIOR_ROTULO_POSICAO_FINAL ("EixoSuperiorRotuloPosicaoFinal"),
	EIXO_SUPERIOR_ROTULO_POSICAO_INICIAL ("EixoSuperiorRotuloPosicaoInicial"),
	EIXO_SUPERIOR_ROTULO_SEPARACAO ("EixoSuperiorRotuloSeparacao"),
	EIXO_SUPERIOR_TITULO ("EixoSuperiorTitulo"),
	EIXO_SUPERIOR_VISIVEL ("EixoSuperiorVisivel"),
	EIXOS_ATRAS ("EixosAtras"),
	EIXOS_VISIVEL ("EixosVisivel"),
	ELEVACAO ("Elevacao"),
	ENTRAR_COMO_PESQUISA ("EntrarComoPesquisa"),
	ESTILO ("Estilo"),
	ESTILO_BOLHA ("EstiloBolha"),
	ESTILO_CSS ("EstiloCss"),
	ESTILO_LEGENDA ("EstiloLegenda"),
	ESTILO_TEXTO_LEGENDA ("EstiloTextoLegenda"),
	EXCLUIR_SE_INVISIVEL ("ExcluirSeInvisivel"),
	EXECUTAR_APENAS_DUPLO_CLICAR ("ExecutarApenasDuploClicar"),
	EXIBICAO ("Exibicao"),
	EXIBICAO_IMAGEM_FUNDO ("ExibicaoImagemFundo"),
	EXIBIR_TOOLTIP ("ExibirTooltip"),
	EXTERNAL_FORM_DEPENDENT_RULES ("ExternalFormDependentRules"),
	FLUXO ("Fluxo"),
	FLUXOS_EXTERNOS ("FluxosExternos"),
	FLUXOS_WEB ("FluxosWeb"),
	FONTE ("Fonte"),
	FONTE_DESCRICAO ("FonteDescricao"),
	FONTE_DESCRICAO_PRINCIPAL ("FonteDescricaoPrincipal"),
	FONTE_DESCRICAO_SELECIONADOS ("FonteDescricaoSelecionados"),
	FONTEDEDADOS ( "FonteDeDados" ),
	FORMA ("Forma"),
	/**
	 * The key drops the FORMULARIO prefix: getByDescription("BarraNavegacaoFixa") returns this
	 * constant, and getByDescription("FormularioBarraNavegacaoFixa") returns null.
	 */
	FORMULARIO_BARRA_NAVEGACAO_FIXA ("BarraNavegacaoFixa"),
	FORMULARIO_DE_GRUPOS ("FormularioDeGrupos"),
	FORMULARIO_DE_IMPORTACAO ("FormularioDeImportacao"),
	FORMULARIO_DE_LOG ("FormularioDeLog"),
	FORMULARIO_DE_LOGIN ("FormularioDeLogin"),
	FORMULARIO_DE_SENHA ("FormularioDeSenha"),
	FORMULARIO_DE_USUARIOS ("FormularioDeUsuarios"),
	FORMULARIO_DO_SERIAL ("FormularioDoSerial"),
	FORMULARIOS_EXTERNOS ("FormulariosExternos"),
	FORMULARIO_LOCALIZAR ("FormularioLocalizar"),
	GENERATED_CRITERIA ("GeneratedCriteria"),
	GRADE_DESABILITAR_CUSTOMIZAR_USUARIO ("GradeDesabilitarCustomizarUsuario"),
	GRADE_EXECUTAR_AO_MODIFICAR_AO_PAGINAR ("GradeExecutarAoModificarAoPaginar"),
	GRADE_HABILITAR_COLUNA_NUMERICA ("GradeHabilitarColunaNumerica"),
	GRADE_LARGURA_COLUNA_NUMERICA ("GradeLarguraColunaNumerica"),
	GRAVAR_EM_ARQUIVO ("GravarEmArquivo"),
	GRID_PAI ("GridPai"),
	GRID_PAI_PARAMETROS ("GridPaiParametros"),
	/**
	 * These grid constants use English keys without a Grid prefix, so for example GRID_MODE_FILTER
	 * is found through "FilterMode", and "ModeFilter" finds nothing.
	 */
	GRID_CAN_FREEZE_COLUMNS ("CanFreezeColumns"),
	GRID_ENABLE_GRID_EXPORT ("EnableGridExport"),
	GRID_ENABLE_SIMPLE_FILTER ("EnableSimpleFilter"),
	GRID_MODE_FILTER ("FilterMode"),
	GRID_SUMMARY_PROPERTIES ("SummaryProperties"),
	GROUP_WITH ("GroupWith"),
	HABILITADO ("Habilitado"),
	HASHMAPPARAMS ("HashMapParams"),
	HIDDENPROPERTIES ("HiddenProperties"),
	HORIZONTAL_ALIGNMENT ("HorzAlignment"),
	IDIOMA_BASE ("IdiomaBase"),
	IMAGEM ("Imagem"),
	INFLAR_MARGENS ("InflarMargens"),
	LABEL_POSITION ("LabelPosition"),
	LARGURA_CABECALHO ("LarguraCabecalho"),
	LARGURA_EXIBICAO ("LarguraExibicao"),
	LARGURA_MAXIMA ("LarguraMaxima"),
	LARGURA_ZOOM ("LarguraZoom"),
	LENTE_AUMENTO ("LenteAumento"),
	LINHA_ESPESSURA ("LinhaEspessura"),
	LISTA ("Lista"),
	LISTA_AUTO_COMPLETAR ("ListaAutoCompletar"),
	MASCARA ("Mascara"),
	MASCARA_JS ("MascaraJS"),
	MENSAGEM_ERRO_CHAVE_ESTRANGEIRA ("MensagemErroChaveEstrangeira"),
	MENSAGEM_ERRO_CHAVE_PRIMARIA ("MensagemErroChavePrimaria"),
	MODAL ("Modal"),
	MODELO ("Modelo"),
	MODO_CLASSICO ("ModoClassico"),
	MOSTRAR_3D ("Mostrar3D"),
	MOSTRAR_3D_BOLHA ("Mostrar3DBolha"),
	MOSTRAR_3D_ESCURO_BOLHA ("Mostrar3DEscuroBolha"),
	MOSTRAR_EIXOS ("MostrarEixos"),
	MOSTRAR_LEGENDA ("MostrarLegenda"),
	MOSTRAR_MARCAS ("MostrarMarcas"),
	MOSTRAR_TODOS ("MostrarTodos"),
	NAVEGACAO ("Navegacao"),
	NIVEIS ("Niveis"),
	NOME ("Nome"),
	NOME_FLUXO ("NomeFluxo"),
	ORDEM ("Ordem"),
	ORIENTACAO_LEGENDA ("OrientacaoLegenda"),
	ORIGEM_DADOS ("OrigemDados"),
	ORTOGONAL ("Ortogonal"),
	PAGINACAO ("Paginacao"),
	PARAMETROS ("Parametros"),
	PARAMETROS_DOS_EVENTOS ("ParametrosDosEventos"),
	PARAMETROS_PRINCIPAL ("ParametrosPrincipal"),
	PARAMETROS_SELECIONADOS ("ParametrosSelecionados"),
	PERMITE_ORDENACAO ("PermiteOrdenacao"),
	PERMITIR_INCLUSAO ("PermitirInclusao"),
	PLACE_HOLDER ("Placeholder"),
	POP_UP ("Popup"),
	PORCENTAGEM_3D ("Porcentagem3D"),
	POSICAO_X ("PosicaoX"),
	POSICAO_Y ("PosicaoY"),
	PRE_LOAD ("PreLoad"),
	QTDE_COLUNAS ("QtdeColunas"),
	QUEBRA_AUTOMATICA_DE_LINHA ("QuebraAutomaticaDeLinha"),
	RAIO ("Raio"),
	RECURSIVO ("Recursivo"),
	REGULAR_EXPRESSION ("RegularExpression"),
	RELATORIOS_EXTERNOS ("RelatoriosExternos"),
	REMOVER_ITEM ("RemoverItem"),
	REMOVER_TODOS ("RemoverTodos"),
	REPORT_IGNORE ("ReportIgnore"),
	REQUER_AUTENTICACAO ("RequerAutenticacao"),
	RESPONSIVO ("Responsivo"),
	SENHA ("Senha"),
	SERIES ("Series"),
	SERIES_PRECISAO_CASAS_DECIMAIS ("SeriesPrecisaoCasasDecimais"),
	SKIN ("Skin"),
	SOMENTE_ADMINISTRADOR ("SomenteAdministrador"),
	SOMENTE_SUPER_ADMINISTRADOR ("SomenteSuperAdministrador"),
	SQL ("SQL"),
	SQL_LONGO ("SqlLongo"),
	SQL_PRINCIPAL ("SQLPrincipal"),
	SQL_SELECIONADOS ("SQLSelecionados"),
	TABELA ("Tabela"),
	TABULACAO ("Tabulacao"),
	TABULAR ("Tabular"),
	TAMANHO ("Tamanho"),
	TAMANHO_AUTOMATICO ("TamanhoAutomatico"),
	TAMANHO_MAXIMO ("TamanhoMaximo"),
	TEMA_GRAFICO ("TemaGrafico"),
	TEXTO_RICO ("TextoRico"),
	TIPO ("Tipo"),
	TIPO_EXIBICAO ("TipoExibicao"),
	TIPO_FILTRO_INICIAL ("TipoFiltroInicial"),
	TIPO_GRAFICO ("TipoGrafico"),
	TIPO_PLOTAGEM ("TipoPlotagem"),
	TIPO_SQL ("TipoSQL"),
	TITULO ("Titulo"),
	TRANSPARENCIA ("Transparencia"),
	UPLOAD_ALLOWED_ON_EXTERNAL_FORM ("UploadAllowedOnExternalForm"),
	URL ("URL"),
	USUARIOSSISTEMA ("UsuariosSistema"),
	VALOR_CHECK ("ValorCheck"),
	VALOR_INICIAL ("ValorInicial"),
	VALOR_UNCHECK ("ValorUnCheck"),
	VALORES ("Valores"),
	VERTICAL_ALIGNMENT ("VertAlignment"),
	VISIVEL ("Visivel"),
	/**
	 * The semicolon closes the constant list; any new constant must be added before it, and its
	 * position decides where it appears in toXML output and lookup order.
	 */
	WEB_SERVICES ("WebServices");
	
	/**
	 * Assigned only in the constructor within this enum and private, so each constant's key stays
	 * the one given in its declaration.
	 */
	private String description;
	
	/**
	 * Case-insensitive reverse lookup from a key to its constant; callers must handle a null
	 * result, and passing null throws NullPointerException at the equals call because a method is
	 * invoked on the argument.
	 */
	public static ComponentProperty getByDescription(final String description) {
		// Stays null and is returned whenever the text is empty or no key matches, so the method
		// never throws for unknown text.
		ComponentProperty val = null;
		
		// An empty string skips the scan entirely and yields null; no key is empty, so the scan
		// would give null anyway. Whitespace is not trimmed, so " Visivel" also ends up null.
		if ( !description.equals ( "" ) ) {
			// Linear scan over every constant; values() returns a fresh array on each call, so
			// each lookup costs a full pass plus that copy in the worst case.
			for ( final ComponentProperty type : ComponentProperty.values() ) {
				// Matching ignores case, so "visivel", "VISIVEL" and "Visivel" all return VISIVEL;
				// if two keys ever matched ignoring case, the one declared first would always win.
				if ( description.equalsIgnoreCase ( type.getDescription() ) ) {
					return type;
				}
			}
		}
		// Reached only when nothing matched, returning the null set above.
		return val;
	}
	
	/**
	 * Enum constructors are implicitly private, so this runs once per constant during class
	 * initialization and nowhere else.
	 */
	ComponentProperty ( final String description ) {
		this.description = description;
	}
	
	/**
	 * Returns the key exactly as declared, with its original case, which is what toXML prints and
	 * what getByDescription compares against.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Command-line entry point whose only effect is printing the key listing to standard output;
	 * arguments are ignored.
	 */
	public static void main( final String[] args ) {
		toXML();
	}
	
	/**
	 * Writes the listing to System.out rather than returning it, so callers that need the text as
	 * a value must capture standard output.
	 */
	public static void toXML() {		
		// Iterates in declaration order, giving one output line per constant with no sorting or
		// deduplication.
		for ( final ComponentProperty cp : ComponentProperty.values() ) {
			// Builds each line from a template holding a {0} slot, with the constant's key passed
			// as the only argument; the quotes around the slot are escaped for the Java string,
			// and every element is written with an empty body.
			System.out.println ( Functions.formatMessage ( "  <PROPERTY KEY=\"{0}\"></PROPERTY>" , cp.getDescription() ) );
		}
	}
	
}
